package nl.ixvodex.fews.system.plugin.dataImport;

import java.util.Locale;

import nl.ixvodex.util.TimeUnit;

/**
 * Time units of the period attribute of the EA time series data exchange format, e.g. "15 minute" or "hour".
 */
public final class EaTimeUnit {
    private EaTimeUnit() {
    }

    /**
     * Reads "second", "minute", "hour", "day" and "week", in any case, singular or plural.
     *
     * @return the unit, or null for any other text
     */
    public static TimeUnit get(String eaUnitText) {
        String text = eaUnitText.trim().toLowerCase(Locale.ROOT);
        if (text.endsWith("s")) text = text.substring(0, text.length() - 1);
        switch (text) {
            case "second":
                return TimeUnit.SECOND;
            case "minute":
                return TimeUnit.MINUTE;
            case "hour":
                return TimeUnit.HOUR;
            case "day":
                return TimeUnit.DAY;
            case "week":
                return TimeUnit.WEEK;
            default:
                return null;
        }
    }
}
