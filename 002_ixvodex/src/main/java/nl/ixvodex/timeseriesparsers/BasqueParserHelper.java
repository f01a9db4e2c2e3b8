/*
 * Maps the Spanish quality words that accompany a value to a flag and writes the flag and the
 * value, with a comma as the decimal separator, to the content handler. setValueAndQuality checks
 * reliable, then missing, then unreliable signals, and any other signal text is flagged as
 * original unreliable.
 */
package nl.ixvodex.timeseriesparsers;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.Flag;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class BasqueParserHelper {

    private static final String DATA_SIGNAL_GOOD1 = "BUENO";
    private static final String DATA_SIGNAL_BAD1 = "MALO";
    private static final String DATA_SIGNAL_GOOD2 = "BUENA";
    private static final String DATA_SIGNAL_BAD2 = "MALA";

    private static final String DATA_SIGNAL_NO_DATA = "NO DATO"; // signals -999 data.

    private BasqueParserHelper() {
    }

    public static boolean isReliableData(String signal) {
        return TextUtils.equals(DATA_SIGNAL_GOOD1, signal) || TextUtils.equals(DATA_SIGNAL_GOOD2, signal);
    }

    public static boolean isUnreliableData(String signal) {
        return TextUtils.equals(DATA_SIGNAL_BAD1, signal) || TextUtils.equals(DATA_SIGNAL_BAD2, signal);
    }

    public static boolean isMisingData(String signal) {
        return TextUtils.equals(DATA_SIGNAL_NO_DATA, signal);
    }

    /**
     * The internal value is ignored when the signal is missing data; -999 is written in its place
     * with the missing flag.
     */
    public static void setValueAndQuality(TimeSeriesContentHandler contentHandler, String internValue, String qualitySignal) {

        if (isReliableData(qualitySignal)) {
            contentHandler.setFlag(Flag.ORIGINAL_RELIABLE);
            contentHandler.setValue(',', internValue);
        } else if (isMisingData(qualitySignal)) {
            contentHandler.setFlag(Flag.ORIGINAL_MISSING);
            contentHandler.setValue(',', "-999");
        } else if (isUnreliableData(qualitySignal)) {
            contentHandler.setFlag(Flag.ORIGINAL_DOUBTFUL);
            contentHandler.setValue(',', internValue);
        } else {
            contentHandler.setFlag(Flag.ORIGINAL_UNRELIABLE);
            contentHandler.setValue(',', internValue);
        }
    }

}
