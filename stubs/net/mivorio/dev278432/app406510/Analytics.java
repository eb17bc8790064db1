package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is outside this app: it records each event and screen
 * to the log under the tag "Analytics".
 */
public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", "event " + category + " / " + action + " / " + label);
    }

    public static void logScreen(Context context, String screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
