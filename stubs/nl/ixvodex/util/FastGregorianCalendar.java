// Stand-in for the host library's FastGregorianCalendar: a GregorianCalendar in a given zone that can be reused.
package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FastGregorianCalendar extends GregorianCalendar {

    public FastGregorianCalendar(TimeZone timeZone, Locale locale) {
        super(timeZone, locale);
    }

    /**
     * Returns reuse when it is in the same zone, else a new calendar.
     */
    public static FastGregorianCalendar getInstance(TimeZone timeZone, Locale locale, FastGregorianCalendar reuse) {
        if (reuse != null && reuse.getTimeZone().equals(timeZone)) return reuse;
        return new FastGregorianCalendar(timeZone, locale);
    }
}
