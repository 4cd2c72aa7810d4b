/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * a client that connects when the device offers the system service of each added API.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called in this stub; the library calls it when the client's connection is
         * suspended.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addApi(Api api) {
            client.apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        /**
         * Returns the client unchecked, unlike the library, whose build() throws when no API was
         * added; with no API here, connect() then succeeds.
         */
        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<Api> apis = new ArrayList<Api>();
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private volatile boolean connected;

    private final Runnable connection = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            for (Api api : apis) {
                if (context.getSystemService(api.systemService) == null) {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.API_UNAVAILABLE, null,
                            "no " + api.systemService + " service on this device");
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
            }
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Connects on the main looper, then calls onConnected or onConnectionFailed; does nothing while
     * connected or connecting.
     */
    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            handler.post(connection);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(connection);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
