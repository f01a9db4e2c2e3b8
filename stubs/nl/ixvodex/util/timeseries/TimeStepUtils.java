// Stand-in for the host library's TimeStepUtils.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.TimeSpan;

public final class TimeStepUtils {
    private TimeStepUtils() {
    }

    public static TimeStep createEquidistant(TimeSpan timeSpan, TimeZone timeZone) {
        return SimpleEquidistantTimeStep.getInstanceFromTimeZone(timeSpan.getMillis(), timeZone);
    }
}
