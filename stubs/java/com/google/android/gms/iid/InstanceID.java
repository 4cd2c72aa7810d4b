/*
 * Plain stand-in for Google Play services' instance ID client, which no registry serves:
 * a random per-install token for each sender, kept in the app's SharedPreferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The token for the sender and scope; made and stored on the first request and after a
     * token refresh.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            String key = authorizedEntity + "|" + scope;
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("token not stored");
                }
            }
            return token;
        }
    }

    /**
     * Drops every token, so the next getToken makes a new one.
     */
    void clearTokens() {
        synchronized (InstanceID.class) {
            prefs.edit().clear().commit();
        }
    }
}
