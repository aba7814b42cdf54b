/*
 * Turns a millisecond count into a minutes:seconds string that has no hours field.
 */
package com.midanor.ce;

import java.util.Locale;

/** Formats a playback time for the player's time views. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats {@code millis} as minutes and two-digit seconds ({@code m:ss}), e.g. 61000 as
     * "1:01" and 3723000 as "62:03". A negative time is shown as "0:00".
     */
    public static String format(int millis) {
        // Integer division drops the partial second, so 1999 ms shows as "0:01".
        int totalSeconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
