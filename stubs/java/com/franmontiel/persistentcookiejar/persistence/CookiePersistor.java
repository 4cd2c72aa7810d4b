/*
 * Small working replacement for the PersistentCookieJar library, which no registry serves:
 * the storage of a PersistentCookieJar's persistent cookies.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {

    List<Cookie> loadAll();

    /**
     * Stores the cookies; each replaces a stored cookie with the same name, domain and path.
     */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
