/* Stand-in for Google Play services' analytics Tracker: adds its tracking id and current
 * screen name to each hit, logs it (tag "GAv4") and queues it on GoogleAnalytics for dispatch;
 * with exception reporting on, an uncaught exception is sent as a fatal exception hit. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Context context;
    private final Map<String, String> params = new HashMap<>();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Thread.UncaughtExceptionHandler exceptionReporter;

    Tracker(GoogleAnalytics analytics, Context context, String trackingId) {
        this.analytics = analytics;
        this.context = context;
        params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        params.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fullHit = new HashMap<>(params);
        fullHit.putAll(hit);
        Log.i("GAv4", "Hit: " + fullHit);
        analytics.queue(fullHit);
    }

    /** As the real one: reports uncaught exceptions, then hands them to the handler it replaced. */
    public void enableExceptionReporting(boolean enable) {
        // Passing false does nothing here, so an installed reporter stays; the real tracker
        // restores the handler it replaced.
        if (enable && exceptionReporter == null) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            exceptionReporter = (thread, e) -> {
                send(new HitBuilders.ExceptionBuilder()
                        .setDescription(new StandardExceptionParser(context, null).getDescription(thread.getName(), e))
                        .setFatal(true).build());
                analytics.dispatchLocalHits();
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, e);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
        }
    }
}
