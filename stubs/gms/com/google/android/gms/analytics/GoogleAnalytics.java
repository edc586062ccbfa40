/* Stand-in for Google Play services' GoogleAnalytics: makes Trackers and holds their hits until
 * dispatchLocalHits(), which hands them on (here: logs them under the tag "GAv4"). */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> pendingHits = new ArrayList<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, context, trackingId);
    }

    synchronized void queue(Map<String, String> hit) {
        pendingHits.add(hit);
    }

    /**
     * Hits wait only in memory and are just logged; the real library stores them locally and sends
     * them to Google Analytics.
     */
    public synchronized void dispatchLocalHits() {
        Log.i("GAv4", "Dispatching " + pendingHits.size() + " hits");
        for (Map<String, String> hit : pendingHits) {
            Log.i("GAv4", "Dispatched hit: " + hit);
        }
        pendingHits.clear();
    }
}
