/* Stand-in for Google Play services' GeofencingApi: registers geofences with the geofencing
 * host. Here it keeps the registered geofences and their PendingIntent (the host's state, which
 * tests read) and answers a success Status. */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingApi {

    private final List<Geofence> geofences = new ArrayList<>();
    private PendingIntent pendingIntent;

    GeofencingApi() {
    }

    /**
     * Ignores client and checks no connection or permission, always answering status 0; the real
     * call can answer an error status, such as when geofencing is not available.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences,
                                              PendingIntent pendingIntent) {
        synchronized (this) {
            for (Geofence geofence : geofences) {
                removeRequestId(geofence.getRequestId());
                this.geofences.add(geofence);
            }
            this.pendingIntent = pendingIntent;
        }
        Log.i("GeofencingApi", "registered " + geofences + " -> " + pendingIntent);
        return new PendingResult<>(new Status(0));
    }

    /** A geofence added again under the same request id replaces the earlier one. */
    private void removeRequestId(String requestId) {
        for (int i = geofences.size() - 1; i >= 0; i--) {
            if (geofences.get(i).getRequestId().equals(requestId)) {
                geofences.remove(i);
            }
        }
    }

    /**
     * Host's input: the device crossed the registered geofences named by requestIds; the host
     * fires the registered PendingIntent with the transition, as the real one does.
     */
    public void performTransition(Context context, int transition, String... requestIds)
            throws PendingIntent.CanceledException {
        // The event carries only the transition and ids, with no triggering location as the real
        // one has.
        Intent event = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, requestIds);
        getRegisteredPendingIntent().send(context, 0, event);
    }

    /** Host state: the geofences registered so far. */
    public synchronized List<Geofence> getRegisteredGeofences() {
        return new ArrayList<>(geofences);
    }

    /** Host state: the PendingIntent the host would fire on a transition. */
    public synchronized PendingIntent getRegisteredPendingIntent() {
        return pendingIntent;
    }
}
