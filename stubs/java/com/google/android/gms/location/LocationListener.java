/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * receives the fixes requested through FusedLocationProviderApi.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
