/*
 * Answers geolocation web-bridge requests with a single latitude/longitude fix, or stops a pending
 * request. execute first makes sure fine-location permission is granted, re-running itself once
 * the user grants it. For "/watch" it answers at once from a recent, accurate enough cached fix;
 * otherwise it registers this object as a listener and posts a timeout. The first fix that arrives
 * reaches onLocationChanged, which unregisters and sends the coordinates. If no fix arrives in
 * time, finishWith unregisters, shows a message and sends a timeout error. The watching flag,
 * shared by both paths, makes sure only the first of the two acts.
 */
package welbemex.kurogo.webbridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.PermissionRequest;
import welbemex.kurogo.dialog.PermissionUtils;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.LocationError;
import welbemex.kurogo.error.NativeError;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationBridge extends WebBridgeHandler implements LocationListener {

    public static final String TAG = GeolocationBridge.class.getSimpleName();

    /**
     * True from the moment updates are requested until a fix arrives or the timeout fires. The
     * timeout runnable checks it, so it does nothing once a fix has been delivered.
     */
    private boolean watching = false;

    protected GeolocationBridge(Uri uri, ModuleActivity activity) {
        super(uri, activity);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void execute() {
        final ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Without the permission this only asks for it and returns. onGranted runs execute again
        // from the top; onDenied hands off to KurogoError, and no callback is sent from this
        // class.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("LocationUtils", "need location permission");
            PermissionUtils.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                    new PermissionRequest.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Log.i(TAG, "perms granted");
                            if (activity != null && !activity.isFinishing()) {
                                GeolocationBridge.this.execute();
                            }
                        }

                        @Override
                        public void onDenied() {
                            Log.i(TAG, "perms denied");
                            if (activity != null && !activity.isFinishing()) {
                                KurogoError.handleError(activity);
                            }

                        }
                    });
            Log.i(TAG, "request location permission for WebBridge");
            return;
        }

        LocationManager locationManager =
                (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Only "/watch" and "/unwatch" do anything; any other path sends no callback.
        if (path.equals("/watch")) {
            String enableHighAccuracy = getParam("enableHighAccuracy");

            boolean highAccuracy = enableHighAccuracy != null && enableHighAccuracy.equals("true");

            Location best = null; // Assuming we can't find a good one

            // Pick the most accurate of the recent locations
            for (String provider : locationManager.getAllProviders()) {
                Location l = locationManager.getLastKnownLocation(provider);

                if (l == null) {
                    continue;
                }

                int acceptableAge = 60 * 1000; // 60 seconds

                // Each provider's last known fix is considered, but fixes older than 60 seconds
                // are skipped even if they are very accurate.
                if (System.currentTimeMillis() - l.getTime() > acceptableAge) {
                    // Too old
                    continue;
                }

                // A smaller accuracy value is a tighter radius. On equal accuracy the fix found
                // first is kept.
                if (best != null && !(l.getAccuracy() < best.getAccuracy())) {
                    continue;
                }

                // Good enough
                best = l;
            }

            // If there is a location
            if (best != null) {
                float bestAccuracy = best.getAccuracy();

                // Because && binds tighter than ||, a cached fix is used when its radius is under
                // 100 m, or under 1000 m when high accuracy was not requested. A 250 m fix answers
                // a default request but sends a high-accuracy request on to live updates.
                if ((bestAccuracy < 100) || (bestAccuracy < 1000) && !highAccuracy) {
                    this.onLocationChanged(best);
                    return;
                }
            }

            Criteria criteria = new Criteria();

            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);

            if (highAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }

            // A minimum time of 0 and a minimum distance of 1000 m are used. With a null looper,
            // the callbacks run on the calling thread.
            locationManager.requestLocationUpdates(0, 1000f, criteria, this, null);
            this.watching = true;

            // Handle timeout
            Handler h = new Handler();
            // The Handler binds to the current thread's looper, so the timeout check runs on the
            // same thread as the location callbacks.
            h.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (watching == true) {
                            finishWith(LocationError.create(KurogoError.ERROR_LOCATION_TIMEOUT, null));
                        }
                    }
                },
                getTimeout());
        } else if (path.equals("/unwatch")) {
            // Unwatching cancels any pending updates and acknowledges with an empty callback, with
            // no data and no error.
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }

            activity.sendNativeApiCallback(this.statusCallback, null, null);
        }
    }
    
    /**
     * The timeout is in milliseconds, e.g. "5000" gives 5 seconds. A missing or non-numeric value
     * gives 1500.
     */
    private int getTimeout() {
        String timeout = getParam("timeout");
        if (timeout == null) {
            return 1500;
        }
        try {
            return Integer.parseInt(timeout.trim());
        } catch (NumberFormatException e) {
            return 1500;
        }
    }

    /**
     * Ends a watch with an error: it stops updates and clears watching so nothing further fires,
     * shows the error to the user, and sends it to the page.
     */
    private void finishWith(LocationError error) {
        ModuleActivity activity = activityRef.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        LocationManager locationManager = (LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(this);
        this.watching = false;

        Dialogs.showMessage(
                activity, error.getMessage(), error.getDetail());

        activity.sendNativeApiCallback(statusCallback, null, error);
    }

    /**
     * Used both for a cached fix from execute and for live updates. Removing updates here makes
     * the request one-shot, so the page gets one callback per watch.
     */
    @Override
    public void onLocationChanged(Location location) {
        final ModuleActivity activity = activityRef.get();

        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        this.watching = false;

        LocationManager locationManager = (LocationManager)
                activity.getSystemService(Context.LOCATION_SERVICE);

        locationManager.removeUpdates(this);

        JSONObject jobj = new JSONObject();

        try {
            jobj.put("latitude", location.getLatitude());
            jobj.put("longitude", location.getLongitude());
            activity.sendNativeApiCallback(statusCallback, jobj, null);
        } catch (JSONException e) {
            // A JSON failure is turned into a NativeError, so the page still gets exactly one
            // callback.
            NativeError nerror = NativeError.fromException(e);
            activity.sendNativeApiCallback(this.statusCallback, null, nerror);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {
        Log.w(TAG, provider);
    }
}
