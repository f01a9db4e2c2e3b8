// Stand-in for the host library's DateUtils: calendar arithmetic on times in milliseconds (GMT).
package nl.ixvodex.util;

import java.time.LocalDate;
import java.time.ZoneOffset;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * @param month 1 to 12
     * @return the start of the day in GMT
     */
    public static long getTime(int year, int month, int day) {
        return LocalDate.of(year, month, day).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }
}
