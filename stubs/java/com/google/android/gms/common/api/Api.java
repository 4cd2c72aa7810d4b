/*
 * Plain stand-in for Google Play services, whose app no machine here has:
 * an API a GoogleApiClient connects to, named by the system service it needs.
 */
package com.google.android.gms.common.api;

public final class Api {

    final String systemService;

    public Api(String systemService) {
        this.systemService = systemService;
    }
}
