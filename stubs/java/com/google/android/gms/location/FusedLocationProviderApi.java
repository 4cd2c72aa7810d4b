/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * location fixes from the enabled GPS and network providers of the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known fix of the enabled providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) throws SecurityException {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Forwards the fixes of the enabled GPS and network providers to the listener on the looper
     * while the client stays connected; replaces the listener's earlier request.
     */
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener, Looper looper) throws SecurityException {
        removeLocationUpdates(client, listener);
        final LocationManager manager = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }
        };
        long minTime = request.fastestInterval >= 0 ? request.fastestInterval : request.interval;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, minTime, request.smallestDisplacement, forwarder, looper);
            }
        }
        listeners.put(listener, forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
