// Stand-in for the host library's TimeStepUtils. Time step ids: "SETS<seconds>" for a fixed step, anything else is
// irregular.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;
import nl.ixvodex.util.TimeSpan;

public final class TimeStepUtils {
    private TimeStepUtils() {
    }

    public static TimeStep getTimeStep(String timeStepId) {
        if (timeStepId != null && timeStepId.startsWith("SETS")) return SimpleEquidistantTimeStep.getInstance(Long.parseLong(timeStepId.substring(4)) * 1000L);
        return IrregularTimeStep.INSTANCE;
    }

    public static TimeStep createEquidistant(TimeSpan timeSpan, TimeZone timeZone) {
        return SimpleEquidistantTimeStep.getInstanceFromTimeZone(timeSpan.getMillis(), timeZone);
    }
}
