package net.mivorio.dev278432.app406510;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public class TimeFormatter {
    /** Milliseconds as "m:ss", for example 0 as "0:00" and 83000 as "1:23". */
    public static String format(int milliseconds) {
        final int seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
