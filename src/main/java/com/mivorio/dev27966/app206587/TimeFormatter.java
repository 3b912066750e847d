/*
 * Turns a millisecond count into minutes and seconds, dropping partial seconds; minutes never roll
 * into hours, so 3,600,000 gives "60:00".
 */
package com.mivorio.dev27966.app206587;

/** Formats a player time. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss" (62,000 gives "1:02"); a negative time gives "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
