/* Stand-in for Google Play services' LocationServices: the location API handle and its
 * geofencing part. */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Lacks FusedLocationApi and the other real parts.
 */
public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
