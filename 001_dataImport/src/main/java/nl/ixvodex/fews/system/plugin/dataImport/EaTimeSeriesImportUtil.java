/*
 * Static helpers for time steps in EA time series headers. parseEaTimeStep() turns header text, a
 * count and a unit, into milliseconds and returns Long.MIN_VALUE for anything it cannot read.
 * initiateEaTimeStep() turns a millisecond step into an equidistant time step or an irregular one.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;

public final class EaTimeSeriesImportUtil {
    private EaTimeSeriesImportUtil() {
    }

    public static TimeStep initiateEaTimeStep(long timeStepMillis, long startTime, String timeStepText, String startDateText, String startTimeText, Logger logger) {
        // Only whole minutes give an equidistant step: 900000 ms gives 900000 % 60000 = 0, while
        // 90000 ms leaves 30000 and falls back to irregular.
        if ((timeStepMillis % 60000L) != 0) {
            logger.debug("Header timestep (" + timeStepText + ") has not rounded  minutes ! Irregular timestep wil be used.");
            return IrregularTimeStep.INSTANCE;
        } else {
            return SimpleEquidistantTimeStep.getInstance(timeStepMillis);
        }
    }

    public static long parseEaTimeStep(String timestepText) {
        String[] substr = TextUtils.split(timestepText, ' ');

        // Timestep might be only "hour" or "minute" instead of 1 hour or 1 minute. Assume singular value for time steps
        if (substr.length == 1) {
            // A lone unit such as hour counts as one of that unit.
            TimeUnit timeUnit = EaTimeUnit.get(substr[0]);
            if (timeUnit == null) {
                return Long.MIN_VALUE;
            }
            return timeUnit.getMillis();
        } else if (substr.length != 2) {
            return Long.MIN_VALUE;
        }

        String multiplierText = substr[0];
        String unitText = substr[1];
        final TimeUnit timeUnit =  EaTimeUnit.get(unitText);
        if (timeUnit == null) {
            return Long.MIN_VALUE;
        }
        final int multiplier;
        try {
            multiplier = Integer.parseInt(multiplierText);
            // Zero or negative counts are rejected, so 0 hour gives Long.MIN_VALUE.
            if (multiplier < 1) {
                return Long.MIN_VALUE;
            }
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
        // Example: 15 minute gives the minute unit's milliseconds times 15.
        return timeUnit.getMillis()*multiplier;
    }
}
