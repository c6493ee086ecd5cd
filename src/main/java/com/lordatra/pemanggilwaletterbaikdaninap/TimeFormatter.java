/*
 * Turns a millisecond position into minutes and zero-padded seconds for display.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import java.util.Locale;

/**
 * Formats playback times for the control bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param milliseconds a time of zero or more
     * @return the whole minutes and seconds as "m:ss", e.g. 61500 gives "1:01"; minutes are not
     * wrapped into hours, so 3723000 gives "62:03"
     */
    public static String format(int milliseconds) {
        // Integer division drops the fraction, so 999 gives "0:00" and 59999 gives "0:59".
        int seconds = milliseconds / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
