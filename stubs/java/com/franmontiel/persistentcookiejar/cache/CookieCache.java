/*
 * Small working replacement for the PersistentCookieJar library, which no registry serves:
 * the in-memory cookies of a PersistentCookieJar. Its iterator supports remove().
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /**
     * Adds the cookies; each replaces a cached cookie with the same name, domain and path.
     */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
