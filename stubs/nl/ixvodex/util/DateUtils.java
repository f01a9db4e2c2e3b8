// Stand-in for the host library's DateUtils: times of calendar dates in GMT.
package nl.ixvodex.util;

import java.util.Locale;
import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * The time of 00:00 GMT of the date; months count from 1.
     */
    public static long getTime(int year, int month, int day) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZoneUtils.GMT);
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /**
     * The time as yyyy-MM-dd HH:mm:ss in GMT.
     */
    public static String toString(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZoneUtils.GMT);
        return format.format(new Date(time));
    }
}
