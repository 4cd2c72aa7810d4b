/*
 * Small working replacement for the PersistentCookieJar library, which no registry serves:
 * a cookie jar that can drop its session cookies or all of its cookies.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {

    /**
     * Drops the session cookies and keeps the persistent ones.
     */
    void clearSession();

    /**
     * Drops every cookie, in memory and in storage.
     */
    void clear();
}
