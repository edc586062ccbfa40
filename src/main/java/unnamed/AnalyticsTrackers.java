/*
 * Holds a process-wide set of analytics trackers. initialize must run before getInstance, which
 * otherwise throws, and each initialize call makes a fresh instance that drops trackers already
 * made. getTracker builds a tracker for a target on its first request and returns the cached one
 * afterwards, all under the instance lock.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one analytics tracker per target, made on first use.
 */
public final class AnalyticsTrackers {

    public enum TrackerTarget {
        APP
    }

    private static AnalyticsTrackers instance;

    private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();
    private final Context context;

    private AnalyticsTrackers(Context context) {
        // Keeps only the application context so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return instance;
    }

    /**
     * The app's tracker reports under the app's package name.
     */
    public synchronized Tracker getTracker(TrackerTarget target) {
        Tracker tracker = trackers.get(target);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(context.getPackageName());
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
