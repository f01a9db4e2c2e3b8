// Stand-in for the host library's DateUtils: rounding of times in milliseconds.
package nl.ixvodex.util;

public final class DateUtils {
    /** 1000-01-01T00:00Z: times before it are taken as not set. */
    public static final long YEAR1000 = -30610224000000L;

    private DateUtils() {
    }

    /**
     * Floors the time to a whole step, counted from the epoch shifted by the offset: with offset 0 and a step
     * of one hour 10:37 becomes 10:00.
     */
    public static long floorTime(long time, long offset, long step) {
        return Math.floorDiv(time - offset, step) * step + offset;
    }

    public static long roundTimeToWholeSeconds(long time) {
        return Math.floorDiv(time + 500L, 1000L) * 1000L;
    }
}
