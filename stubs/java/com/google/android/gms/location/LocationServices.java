/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * the location API, served by the platform's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api(Context.LOCATION_SERVICE);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
