package com.prisalix;

import java.util.Locale;

/** Positions and durations as shown beside the seek bar. */
public class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    public static String format(int millis) {
        // Truncates: 65999 ms shows as 1:05, and 3725000 ms as 1:02:05. Hours are not wrapped.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
