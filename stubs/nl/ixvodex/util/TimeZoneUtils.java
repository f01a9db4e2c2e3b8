// Stand-in for the host library's TimeZoneUtils.
package nl.ixvodex.util;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public final class TimeZoneUtils {
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private TimeZoneUtils() {
    }

    /**
     * A fixed zone (without daylight saving time) with the given offset from GMT.
     */
    public static TimeZone getTimeZone(long offsetMillis) {
        if (offsetMillis == 0) return GMT;
        return new SimpleTimeZone((int) offsetMillis, getTimeZoneString((int) offsetMillis));
    }

    /**
     * "GMT+01:00" for one hour east of GMT, "GMT-05:30" for five and a half hours west.
     */
    public static String getTimeZoneString(int rawOffsetMillis) {
        int minutes = Math.abs(rawOffsetMillis) / 60000;
        return "GMT" + (rawOffsetMillis < 0 ? "-" : "+") + TextUtils.padLeft(Integer.toString(minutes / 60), 2, '0') + ':' + TextUtils.padLeft(Integer.toString(minutes % 60), 2, '0');
    }

    /**
     * Parses an offset as "+01:00", "-0530", "+1", "Z" or "GMT+01:00" into milliseconds.
     */
    public static int parseRawTimeZoneOffset(String text) {
        String s = text.trim();
        if (s.startsWith("GMT") || s.startsWith("UTC")) s = s.substring(3);
        if (s.isEmpty() || s.equalsIgnoreCase("Z")) return 0;
        int sign = 1;
        if (s.charAt(0) == '+' || s.charAt(0) == '-') {
            if (s.charAt(0) == '-') sign = -1;
            s = s.substring(1);
        }
        int hours;
        int minutes = 0;
        int colon = s.indexOf(':');
        if (colon != -1) {
            hours = Integer.parseInt(s.substring(0, colon));
            minutes = Integer.parseInt(s.substring(colon + 1));
        } else if (s.length() > 2) {
            hours = Integer.parseInt(s.substring(0, s.length() - 2));
            minutes = Integer.parseInt(s.substring(s.length() - 2));
        } else {
            hours = Integer.parseInt(s);
        }
        return sign * (hours * 3600000 + minutes * 60000);
    }

    public static TimeZone parseTimeZone(String text) throws java.text.ParseException {
        try {
            return getTimeZone(parseRawTimeZoneOffset(text));
        } catch (NumberFormatException e) {
            throw new java.text.ParseException("Time zone '" + text + "' is no offset from GMT", 0);
        }
    }
}
