// Stand-in for the host's conversions of castor configuration values. The stand-in's castor values are texts: a time
// zone offset ("GMT+01:00") and a relative period "unit,start[,end]" in whole units ("hour,-6").
package nl.ixvodex.fews.system.data.config;

import java.util.TimeZone;

import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.TimeZoneUtils;

import org.exolab.castor.xml.ValidationException;

public final class CastorUtils {
    private CastorUtils() {
    }

    public static TimeZone createTimeZoneFromCastor(String timeZone) throws ValidationException {
        try {
            return TimeZoneUtils.parseTimeZone(timeZone);
        } catch (NumberFormatException | java.text.ParseException e) {
            throw new ValidationException("Time zone " + timeZone + " is no offset", e);
        }
    }

    public static RelativePeriod createRelativePeriodFromCastor(String relativePeriod) throws ValidationException {
        String[] parts = relativePeriod.split(",");
        TimeUnit unit = TimeUnit.get(parts[0].trim());
        if (unit == null || parts.length < 2 || parts.length > 3) throw new ValidationException("Relative period " + relativePeriod + " is no unit,start[,end]");
        try {
            long start = Long.parseLong(parts[1].trim()) * unit.getMillis();
            long end = parts.length == 3 ? Long.parseLong(parts[2].trim()) * unit.getMillis() : start;
            return new RelativePeriod(start, end);
        } catch (NumberFormatException e) {
            throw new ValidationException("Relative period " + relativePeriod + " is no unit,start[,end]", e);
        }
    }
}
