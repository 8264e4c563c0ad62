/*
 * Formats a duration for display as two-digit minutes and seconds.
 */
package dssy;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 75000 -> "01:15". */
    public static String formatTime(int millis) {
        // Integer division drops leftover milliseconds, and minutes are not wrapped into hours.
        // For example, 3,723,000 gives 62:03.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
