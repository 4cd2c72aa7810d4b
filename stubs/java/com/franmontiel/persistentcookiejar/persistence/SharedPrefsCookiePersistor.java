/*
 * Small working replacement for the PersistentCookieJar library, which no registry serves:
 * keeps cookies in SharedPreferences, each as its domain and its Set-Cookie header form.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {

    public static final String TAG = SharedPrefsCookiePersistor.class.getSimpleName();
    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // "domain Set-Cookie": the domain gives the URL a host-only cookie belongs to.
            String value = String.valueOf(entry.getValue());
            int space = value.indexOf(' ');
            Cookie cookie = null;
            if (space > 0) {
                HttpUrl url = new HttpUrl.Builder().scheme("http").host(value.substring(0, space)).build();
                cookie = Cookie.parse(url, value.substring(space + 1));
            }
            if (cookie != null) {
                cookies.add(cookie);
            } else {
                Log.w(TAG, "unreadable cookie " + entry.getKey());
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            // Stores the domain and header text instead of the library's serialized cookie, so
            // expiry keeps only whole seconds, and the keys lack the library's http or https
            // prefix, so a secure and a plain cookie with equal name, domain and path share one
            // entry.
            editor.putString(key(cookie), cookie.domain() + " " + cookie);
        }
        editor.commit();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.commit();
    }

    @Override
    public void clear() {
        prefs.edit().clear().commit();
    }

    private static String key(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }
}
