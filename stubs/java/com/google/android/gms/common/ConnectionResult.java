/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * why a GoogleApiClient could not connect, with an optional activity that resolves it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int API_UNAVAILABLE = 16;

    private final int errorCode;
    private final PendingIntent resolution;
    private final String errorMessage;

    public ConnectionResult(int errorCode, PendingIntent resolution, String errorMessage) {
        this.errorCode = errorCode;
        this.resolution = resolution;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    /**
     * Starts the resolution; its result comes back to the activity with the request code.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
