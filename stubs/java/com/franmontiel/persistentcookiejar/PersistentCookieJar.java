/*
 * Small working replacement for the PersistentCookieJar library, which no registry serves:
 * keeps every cookie in a CookieCache and the persistent, unexpired ones in a CookiePersistor.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieJar implements ClearableCookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;

    /**
     * Fills the cache with the stored cookies that have not expired.
     */
    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        cache.addAll(loadPersisted());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // A new cookie replaces the one with the same name, domain and path, so an expired one
        // deletes it and a session one takes a stored one's place.
        cache.addAll(cookies);
        List<Cookie> dropped = removeExpired(new ArrayList<Cookie>());
        List<Cookie> kept = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            if (!cookie.persistent()) {
                dropped.add(cookie);
            } else if (!isExpired(cookie)) {
                kept.add(cookie);
            }
        }
        persistor.removeAll(dropped);
        persistor.saveAll(kept);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> live = new ArrayList<Cookie>();
        persistor.removeAll(removeExpired(live));
        List<Cookie> matching = new ArrayList<Cookie>();
        for (Cookie cookie : live) {
            if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }

    @Override
    public synchronized void clearSession() {
        cache.clear();
        cache.addAll(loadPersisted());
    }

    @Override
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }

    /**
     * Removes the expired cookies from the cache and returns them; the others go to {@code live}.
     */
    private List<Cookie> removeExpired(List<Cookie> live) {
        List<Cookie> expired = new ArrayList<Cookie>();
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (isExpired(cookie)) {
                expired.add(cookie);
                it.remove();
            } else {
                live.add(cookie);
            }
        }
        return expired;
    }

    private List<Cookie> loadPersisted() {
        List<Cookie> live = new ArrayList<Cookie>();
        List<Cookie> expired = new ArrayList<Cookie>();
        for (Cookie cookie : persistor.loadAll()) {
            (isExpired(cookie) ? expired : live).add(cookie);
        }
        persistor.removeAll(expired);
        return live;
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
