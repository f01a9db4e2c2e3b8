// Stand-in for the host library's DateUtils: time helpers on milliseconds since 1970.
package nl.ixvodex.util;

import java.util.Date;
import java.util.Locale;
import java.util.GregorianCalendar;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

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

    /**
     * The time as yyyy-MM-dd HH:mm:ss in GMT.
     */
    public static String toString(long time) {
        return new FastDateFormat("yyyy-MM-dd HH:mm:ss", TimeZoneUtils.GMT, Locale.US).format(new Date(time));
    }

    /**
     * Midnight GMT of the given day; months count from 1.
     */
    public static long getTime(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZoneUtils.GMT);
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
    /** 1000-01-01T00:00Z: times before it are taken as not set. */
    public static final long YEAR1000 = -30610224000000L;

    public static long roundTimeToWholeSeconds(long time) {
        return Math.floorDiv(time + 500L, 1000L) * 1000L;
    }

    /**
     * @param month 1 = January
     * @return the time in milliseconds of the fields read in GMT
     */
    public static long getTime(int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZoneUtils.GMT);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
