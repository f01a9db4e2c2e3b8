// Stand-in for the host library's AifsMLFormatUtils: reads times out of the texts of AIFS-ML warnings.
package nl.ixvodex.util;

import java.text.ParseException;
import java.util.Locale;

public final class AifsMLFormatUtils {
    private AifsMLFormatUtils() {
    }

    /**
     * Reads the time of the next issue from a sentence like "The next warning will be issued by 10:00 am on
     * Monday 01 January 2024." with the given pattern (English names, the text's own literals), in GMT.
     *
     * @return Long.MIN_VALUE when the text does not match the pattern
     */
    public static long getWarningNextIssueFromTextMillis(String text, String pattern) {
        try {
            return new FastDateFormat(pattern, TimeZoneUtils.GMT, Locale.UK).parseToMillis(text.trim());
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }
}
