/* Stand-in for Google Play services' GeofencingEvent: reads a geofence transition out of the
 * Intent that the geofencing host fired through the registered PendingIntent. */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingEvent {

    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            List<String> idList = Arrays.asList(ids);
            // Triggering geofences are looked up in the registered list here, so ids no longer
            // registered are dropped; the real event reads its geofences from the Intent.
            for (Geofence geofence : LocationServices.GeofencingApi.getRegisteredGeofences()) {
                if (idList.contains(geofence.getRequestId())) {
                    triggeringGeofences.add(geofence);
                }
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
