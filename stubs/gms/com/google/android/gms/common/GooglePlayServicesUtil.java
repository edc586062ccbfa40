/* Stand-in for Google Play services' GooglePlayServicesUtil: tells whether Play services are
 * usable. The stand-ins run in the app's own process, so they always are; the error dialog
 * says which error code it was given. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is never read; the real check inspects the installed Play services and may
        // return SERVICE_MISSING or other codes.
        return ConnectionResult.SUCCESS;
    }

    /** As the real one: null for SUCCESS, else a dialog about the error. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
