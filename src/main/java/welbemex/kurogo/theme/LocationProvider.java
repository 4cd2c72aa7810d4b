/*
 * Lazily created singleton that supplies the device location through the Google Play services
 * fused location client. A one-time request stores its listener as pendingListener and serves it a
 * single fix. Otherwise, continuous updates save each fix to preferences and start a site lookup
 * with it. All of this runs only when the "AppRequiresGeolocation" preference is set. The last fix
 * is persisted as floats and restored when the instance is created. Connection failures are handed
 * to the current activity as a resolution flow or a Play services dialog, and a static flag keeps
 * them from stacking.
 */
package welbemex.kurogo.theme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.activity.ConnectivityActivity;
import welbemex.kurogo.application.AppPrefs;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.auth.LocateSiteTask;
import welbemex.kurogo.dialog.Dialogs;
import welbemex.kurogo.dialog.PermissionUtils;

public class LocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener  {

    public static final String TAG = LocationProvider.class.getSimpleName();
    private static LocationProvider instance = null;

    /**
     * Static and shared with the singleton. setGeolocationRequired(false) nulls the client, so the
     * next getGoogleClient builds and connects a fresh one.
     */
    private static GoogleApiClient googleClient;
    /**
     * At most one waiting one-time listener; it is cleared as soon as it has been served a fix.
     */
    private static LocationListener pendingListener;

    /**
     * The most recent fix, taken from preferences, from LocationManager or from updates; null
     * means none is known.
     */
    private Location lastLocation;

    /**
     * Set only when continuous updates were actually registered and cleared by stopUpdates. It
     * prevents double registration and decides whether a one-time fix ends the request.
     */
    boolean continuousActive = false;
    /**
     * Updates arrive about every 60 s, at most every 10 s, and only after a move of 500 metres.
     */
    LocationRequest locationRequest = new LocationRequest()
            .setInterval(60*1000)
            .setFastestInterval(10*1000)
            .setSmallestDisplacement(500);

    /**
     * Blocks a second resolution flow or dialog while one is showing; the dismiss and cancel
     * listeners and onResolutionResult reset it.
     */
    static boolean cancelDialogShown = false;

    static final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) { // Google play services dialog
            dialog.cancel();
            cancelDialogShown = false;
        }
    };

    static final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) { // Google play services dialog
            dialog.dismiss();
            cancelDialogShown = false;
        }
    };

    /**
     * When geolocation is not required, neither the saved fix nor the client is set up, so
     * lastLocation stays null until later calls.
     */
    private LocationProvider() {
        if (AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false)) {
            restoreLastLocation();
            getGoogleClient();
        }
    }

    public static LocationProvider getInstance() {
        if (instance == null) {
            Log.d(TAG, "starting site location listener");
            instance = new LocationProvider();
        }
        return instance;
    }

    /**
     * True only when no continuous updates run and no location is known at all.
     */
    public boolean needsFix() {
        return continuousActive == false && lastLocation == null;
    }

    /**
     * Building the client registers this object for its callbacks; connect() is asynchronous, and
     * either onConnected or onConnectionFailed follows.
     */
    private GoogleApiClient getGoogleClient() {
        if (googleClient == null) {
            Log.d(TAG, "connecting to Google APIs");
            googleClient = new GoogleApiClient.Builder(KurogoApplication.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            googleClient.connect();
        }
        return googleClient;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected to Google APIs!");

        // Without fine location permission nothing is requested, although the client stays
        // connected.
        if (!PermissionUtils.hasPermission(googleClient.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(TAG, "need location permission!");

        } else {
            try {
                if (LocationProvider.pendingListener != null) {

                    Log.d(TAG, "client connected, send location to Splash");
                    Location lastKnownLoc = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                    // 300000 ms is 5 minutes: a fix 4 minutes old goes straight to the pending
                    // listener, while one 6 minutes old leads to a fresh request.
                    if (lastKnownLoc != null && System.currentTimeMillis() - lastKnownLoc.getTime() < 300000) {

                        lastLocation = lastKnownLoc;
                        pendingListener.onLocationChanged(lastLocation);
                        Log.d(TAG, "set location on site, resend hello");
                        pendingListener = null;

                    } else {

                        // The provider itself listens, so onLocationChanged serves pendingListener
                        // once and ends the request.
                        LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleClient(), locationRequest, this, Looper.getMainLooper());

                        Log.d(TAG, "one time location request for Splash");
                    }
                } else {

                    // With no one-time caller waiting, connecting means the app wants continuous
                    // updates.
                    getInstance().startContinuousUpdates();
                    Log.d(TAG, "start location listener");
                }

            } catch (SecurityException ex) {
                Log.e(TAG, "Location request without permission");
                Log.e(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.w(TAG, "Google API connection suspended! Error code: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection Failed
        Log.e(TAG, " Google API connection failed!");
        // A current activity is needed to host any dialog, and the flag stops repeated failures
        // from stacking dialogs.
        if (ConnectivityActivity.sCurrentActivity != null && !cancelDialogShown) {

            if (connectionResult.hasResolution()) {

                // the failure has a resolution, let the user resolve it
                try {
                    // The flag is set before starting, so a failure reported during the resolution
                    // shows nothing further.
                    cancelDialogShown = true;
                    connectionResult.startResolutionForResult(ConnectivityActivity.sCurrentActivity, 9);
                } catch (IntentSender.SendIntentException e) {
                    Log.w(TAG, "API client error getting location for site " + e.getMessage());
                }
            } else {

                Log.w(TAG, "API client error getting location for site " + connectionResult.getErrorMessage());

                if (ConnectivityActivity.sCurrentActivity != null) {
                    // The flag stays set until the dismiss or cancel listener clears it.
                    Dialogs.showPlayServicesDialog(connectionResult.getErrorCode(),dismissListener, cancelListener);
                    cancelDialogShown = true;
                }
            }
        }
    }

    /**
     * The result of the Play services resolution started with request code 9; once resolved, the
     * client connects again.
     */
    public static void onResolutionResult(int resultCode) {
        // Any result other than RESULT_OK leaves the client unconnected, but a later failure may
        // prompt the user again.
        cancelDialogShown = false;
        if (resultCode == Activity.RESULT_OK) {
            getInstance().getGoogleClient().connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and the previous lastLocation is kept.
        if (location == null) {

            Log.w(TAG, "location changed, client is not returning data");

        } else {

            Log.d(TAG,"location changed");
            lastLocation = location;

            if (LocationProvider.pendingListener != null) {

                // The one-time listener gets this fix instead of a site lookup and is then
                // cleared; without continuous updates, the request ends with it.
                LocationProvider.pendingListener.onLocationChanged(location);
                LocationProvider.pendingListener = null;
                if (!continuousActive) {
                    stopUpdates();
                }
                Log.d(TAG, "called update site location");

            } else {

                // The fix is persisted first, so that getLocationParams builds the site lookup
                // from it; those params are null if the geolocation preference is off.
                saveLocation(location);
                LocateSiteTask locateSite = new LocateSiteTask(ConnectivityActivity.sCurrentActivity,
                        LocationProvider.getInstance().getLocationParams());
                locateSite.execute();
                Log.d(TAG, "not a one time -> received location fix!");
            }
        }
    }

    public static void setGeolocationRequired(boolean requiresLocation) {
        Log.d(TAG, "Current site is asking for geolocation? " + requiresLocation);
        SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
        editor.putBoolean("AppRequiresGeolocation", requiresLocation);
        editor.apply();

        // A client that is not connected is left as it is, along with its state.
        if (!requiresLocation) {
            if (googleClient != null && googleClient.isConnected()) {
                // Continuous updates end with the client, so a new client can start them again.
                getInstance().stopUpdates();
                googleClient.disconnect();
                googleClient = null;
                Log.i(TAG, "Location is not required, disconnecting client");
            }
        } else if (!getInstance().needsFix()) {
            getInstance().startContinuousUpdates();
            Log.w(TAG, "start continuous listener");
        } else {
            // As for a new instance: once connected, the client starts the updates.
            getInstance().getGoogleClient();
        }
    }
    
    /**
     * Serves a fix fresher than 5 minutes synchronously to the listener. Otherwise it parks the
     * listener and either requests updates at once or connects, in which case onConnected does the
     * request. The LocationManager lookup can throw SecurityException without permission.
     */
    public void requestLocation(Context context, LocationListener locationListener) throws SecurityException{
    	Log.d(TAG, "request location");
        if (lastLocation == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Empty Criteria with enabledOnly false lets the platform pick any provider, even a
            // disabled one.
            String provider = locationManager.getBestProvider(new Criteria(), false);
            lastLocation = locationManager.getLastKnownLocation(provider);
        }

        if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() < 300000) {

            Log.d(TAG, "returning location to Splash");
            locationListener.onLocationChanged(lastLocation);

        } else {

            // A second call made before a fix arrives replaces the earlier listener, which then
            // receives nothing.
            LocationProvider.pendingListener = locationListener;
            // check the google play services client
            // if it is connected, send the location,
            // if not connect, which causes automatic location update

            Log.d(TAG, "Splash requesting location");

            if (getGoogleClient().isConnected()) {

                Log.d(TAG, "connected client, fell thru to location update");
                // This object is the update listener, so onLocationChanged serves the pending
                // listener and stops updates unless continuous updates are active.
                LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleClient(), locationRequest, this, Looper.getMainLooper());

            } else {

                getGoogleClient().connect();
            }
        }
    }

    /**
     * A null location clears lastLocation but leaves the saved preferences untouched.
     */
    void saveLocation(Location location) {
        lastLocation = location;
        if (lastLocation != null) {
            SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
            // Casting to float keeps about seven significant digits, so coordinates are stored to
            // roughly 0.5 m near latitude 45.
            editor.putFloat("LastSavedLocationLatitude", (float) lastLocation.getLatitude());
            editor.putFloat("LastSavedLocationLongitude", (float) lastLocation.getLongitude());
            editor.putLong("LastSavedLocationTime", lastLocation.getTime());
            editor.apply();
        }
    }

    private void restoreLastLocation() {
        SharedPreferences sprefs = AppPrefs.getPrefs();
        float latitude = sprefs.getFloat("LastSavedLocationLatitude", -1);
        float longitude = sprefs.getFloat("LastSavedLocationLongitude", -1);
        long time = sprefs.getLong("LastSavedLocationTime", -1);
        // -1 is the "never saved" marker; if any of the three values equals it, nothing is
        // restored.
        if (latitude != -1 && longitude != -1 && time != -1) {
            // The restored fix keeps its original time, so the 5-minute freshness check in
            // requestLocation still applies to it.
            lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
            lastLocation.setLatitude(latitude);
            lastLocation.setLongitude(longitude);
            lastLocation.setTime(time);
        }
    }

    /**
     * Returns null when geolocation is off or no fix is known, so callers send no location
     * parameters.
     */
    public HashMap<String, List<String>> getLocationParams() {
        if (!AppPrefs.getPrefs().getBoolean("AppRequiresGeolocation", false) ||
                lastLocation == null) {
            return null;
        } else {
            return buildLocationParams(lastLocation);
        }
    }

    /**
     * Each key maps to a one-element list; for example, latitude 45.5 gives ["45.5"]. A null
     * location gives "@" for both keys.
     */
    public static HashMap<String, List<String>> buildLocationParams(Location location) {
        HashMap<String, List<String>> params = new HashMap<String, List<String>>();
        ArrayList<String> latValues = new ArrayList<String>();
        ArrayList<String> lonValues = new ArrayList<String>();

        if (location != null) {
            latValues.add(String.valueOf(location.getLatitude()));
            lonValues.add(String.valueOf(location.getLongitude()));
        } else {
            latValues.add("@");
            lonValues.add("@");
        }
        params.put("_kgourl_lat", latValues);
        params.put("_kgourl_lon", lonValues);
        return params;
    }

    public void startContinuousUpdates() throws SecurityException {
        // All three conditions must hold; otherwise the call only logs, printing true when the
        // failure is not caused by updates already being active.
        if ( ! getGoogleClient().isConnected()
                || continuousActive
                || ! PermissionUtils.hasPermission(getGoogleClient().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ) {

            // all conditions are required for location updates to start
            Log.w(TAG, "continuous listener fail? " + (continuousActive == false));
        } else {

            continuousActive = true;

            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleClient(),
                    locationRequest,
                    this,
                    Looper.getMainLooper());
        }
    }

    public void stopUpdates() {
        // The flag is cleared even when the client is disconnected, so a later start is not
        // blocked; the request is removed only through a connected client.
        continuousActive = false;
        if ( googleClient != null && googleClient.isConnected() ){
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient,this);
        }
    }
}
