// Stand-in for the host library's DateUtils.
package nl.ixvodex.util;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Floors the time to a whole step counted from the offset: floorTime(t, -rawOffset, day) gives the start of the
     * day in a zone with that raw offset.
     */
    public static long floorTime(long time, long offsetMillis, long stepMillis) {
        return Math.floorDiv(time - offsetMillis, stepMillis) * stepMillis + offsetMillis;
    }
}
