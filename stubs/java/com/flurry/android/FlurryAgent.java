// Stand-in for Flurry Analytics (analytics service, not served here): events the app logs are written to android.util.Log.
package com.flurry.android;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes each event, with its parameters, to the log. A timed event is logged when it starts and
 * again with its duration when it ends.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /**
     * Start times (elapsed realtime, ms) of the timed events that have not ended yet, by name.
     */
    private static final Map<String, Long> timedEventStarts = new HashMap<>();

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) {
            synchronized (timedEventStarts) {
                timedEventStarts.put(eventId, SystemClock.elapsedRealtime());
            }
        }
        Log.i(TAG, "Event \"" + eventId + "\"" + (timed ? " (timed, started)" : "")
                + describe(parameters));
    }

    /**
     * Ends a timed event started with {@link #logEvent(String, Map, boolean)}; the parameters are
     * logged with it. An event that was not started is logged without a duration.
     */
    public static void endTimedEvent(String eventId, Map<String, String> parameters) {
        Long start;
        synchronized (timedEventStarts) {
            start = timedEventStarts.remove(eventId);
        }
        String duration = start == null ? " (not started)"
                : " (ended after " + (SystemClock.elapsedRealtime() - start) + " ms)";
        Log.i(TAG, "Event \"" + eventId + "\"" + duration + describe(parameters));
    }

    private static String describe(Map<String, String> parameters) {
        return (parameters == null || parameters.isEmpty()) ? "" : " " + parameters;
    }
}
