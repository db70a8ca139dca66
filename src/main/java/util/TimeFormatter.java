/*
 * Formats seconds as a clock string with fixed two-digit minutes and seconds.
 */
package util;

import java.util.Locale;

/**
 * Formats a play time in seconds as mm:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int seconds) {
        // Negative input is clamped to zero and gives "00:00".
        if (seconds < 0) {
            seconds = 0;
        }
        // 3725 gives 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 125 gives "02:05". Locale.US
        // keeps ASCII digits.
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
