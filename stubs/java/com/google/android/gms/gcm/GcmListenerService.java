/*
 * Plain stand-in for Google Play services' GCM client, which no registry serves:
 * hands each received push message to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * @param from the sender ID
     * @param data the message's extras without "from"
     */
    public abstract void onMessageReceived(String from, Bundle data);

    /**
     * Handles a received message on the calling thread, then stops this start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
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
