// Stand-in for the host library's DateUtils: times from calendar fields.
package nl.ixvodex.util;

import java.util.GregorianCalendar;

public final class DateUtils {
    private DateUtils() {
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
}
