// Stand-in for the host library's DateUtils: times from calendar fields.
package nl.ixvodex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class DateUtils {
    private DateUtils() {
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
