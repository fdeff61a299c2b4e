/*
 * Truncates milliseconds to whole seconds and splits them: 3723500 gives 3723 s, hours 1, minutes
 * 62 % 60 = 2 and seconds 3, so "1:02:03"; 2000 gives "0:02".
 */
package com.mivorio.dev452380.app456450;

import java.util.Locale;

/** Formats playback times given in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
