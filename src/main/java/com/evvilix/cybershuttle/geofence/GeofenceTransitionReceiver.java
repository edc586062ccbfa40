/*
 * Turns a geofencing broadcast into a notification. onReceive decodes the event from the intent
 * and stops on an error or on any transition other than enter or exit. It then builds text such as
 * "Entered A B" from the request IDs of the triggering geofences and posts it. The tag is fixed
 * and the notification ID is the transition code, so a new enter notice replaces the last enter
 * notice, likewise for exits, and one of each can show at once.
 */
package com.evvilix.cybershuttle.geofence;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evvilix.cybershuttle.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions registered by the home screen and posts a notification naming
 * the geofences entered or left.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            return;
        }
        int transition = event.getGeofenceTransition();
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
            return;
        }
        StringBuilder text = new StringBuilder(transition == Geofence.GEOFENCE_TRANSITION_ENTER ? "Entered" : "Left");
        // Each request ID follows a single space, in the order the event lists them.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            text.append(' ').append(geofence.getRequestId());
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("geofence", transition, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_she_shuttle_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
