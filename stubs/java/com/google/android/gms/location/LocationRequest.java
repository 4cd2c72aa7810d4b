/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * how often and after how much movement location updates are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    long interval = 60 * 60 * 1000;
    /** -1 until set: updates then come no faster than the interval. */
    long fastestInterval = -1;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
