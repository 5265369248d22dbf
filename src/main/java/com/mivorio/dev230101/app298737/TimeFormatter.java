package com.mivorio.dev230101.app298737;

/**
 * Formats a position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {}

    static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if(hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
