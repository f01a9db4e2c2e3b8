// Stand-in for the host library's FastGregorianCalendar: a Gregorian calendar in a given zone and locale.
package nl.ixvodex.util;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class FastGregorianCalendar extends GregorianCalendar {
    public FastGregorianCalendar(TimeZone timeZone, Locale locale) {
        super(timeZone, locale);
    }
}
