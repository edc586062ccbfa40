/*
 * Application subclass that holds process-wide flags shared by activities and puts simple methods
 * in front of a preference store, an analytics tracker and a message helper. Every preference read
 * and write goes to the same "rs_shuttle_users" store and swallows failures, so reads fall back to
 * "" or false. onCreate calls setupServices before any activity runs, so the APP tracker is ready
 * when getTracker is used by the reporting and screen-tracking methods.
 */
package com.evvilix.cybershuttle;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import unnamed.AnalyticsTrackers;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.HitBuilders;
import unnamed.MessageHelper;
import unnamed.PreferenceStore;
import com.google.android.gms.analytics.Tracker;

public class VTShuttleApplication extends Application {

    /**
     * Public mutable flags read and written directly by other classes; this class only declares
     * them, and the splash activity resets trackingActive before it leaves.
     */
    public boolean isLocationReady = false;
    public Location lastLocation;
    public boolean trackingActive = false;
    public boolean mqttConnected = false;

    public String getStringPreference(String key) {
        try {
            return PreferenceStore.getInstance().getString(getApplicationContext(), "rs_shuttle_users", key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The tracker registry is initialized with this application before the APP tracker is
     * requested, so later getTracker calls find it; exception reporting is then switched on for
     * that same tracker.
     */
    public void setupServices() {
        AnalyticsTrackers.initialize(this);
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
        getTracker().enableExceptionReporting(true);
    }

    /**
     * Builds a non-fatal exception hit whose description comes from the current thread's name and
     * the error; a null argument sends nothing.
     */
    public void reportError(Error e) {
        if (e != null) {
            Tracker tracker = getTracker();
            StandardExceptionParser reporter = new StandardExceptionParser(this, null);
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(reporter.getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
        }
    }

    /**
     * Same hit as reportError, for checked and runtime exceptions.
     */
    public void reportException(Exception e) {
        if (e != null) {
            Tracker tracker = getTracker();
            StandardExceptionParser reporter = new StandardExceptionParser(this, null);
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(reporter.getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
        }
    }

    public void showMessage(String message, int duration) {
        try {
            MessageHelper.getInstance(getApplicationContext()).show(message, duration, getResources().getColor(R.color.info_color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void setStringPreference(String key, String value) {
        try {
            PreferenceStore.getInstance().saveString(getApplicationContext(), "rs_shuttle_users", key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The category gets an "Android - " prefix and is uppercased, and the label is uppercased:
     * ("login", "tap", "ok") sends category "Android - LOGIN", action "tap", label "OK". A null
     * category or label throws here, uncaught.
     */
    public void sendReport(String category, String action, String label) {
        Tracker tracker = getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Android - " + category.toUpperCase()).setAction(action).setLabel(label.toUpperCase()).build());
    }

    public void setBooleanPreference(String key, boolean value) {
        try {
            PreferenceStore.getInstance().saveBoolean(getApplicationContext(), "rs_shuttle_users", key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so concurrent callers take turns looking up the shared APP tracker.
     */
    synchronized public Tracker getTracker() {
        AnalyticsTrackers analyticsTrackers = AnalyticsTrackers.getInstance();
        return analyticsTrackers.getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }

    public boolean getBooleanPreference(String key) {
        try {
            return PreferenceStore.getInstance().getBoolean(getApplicationContext(), "rs_shuttle_users", key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null name returns false and sends nothing; otherwise the name is set on the shared
     * tracker, so later hits carry it too.
     */
    public boolean trackScreen(String screenName) {
        if (screenName == null) {
            return false;
        }
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Dispatches queued hits right away instead of waiting for the scheduled dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupServices();
    }
}
