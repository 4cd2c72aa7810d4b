/*
 * Plain stand-in for Google Play services' instance ID client, which no registry serves:
 * on a token refresh it drops the stored tokens and calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {

    public static final String ACTION_REFRESH = "com.google.android.gms.iid.InstanceID";

    /**
     * Called once the old tokens are gone; getToken then gives new ones.
     */
    public abstract void onTokenRefresh();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            InstanceID.getInstance(this).clearTokens();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
