/*
 * Parses fixed-width daily weather text in which each line carries one station, one date, and a
 * row of measurements and flags. parse checks the first line against the expected column names; on
 * a mismatch it logs a warning and continues. It then reads each following line into a fixed
 * character buffer. processLine takes the station and date from that buffer and calls
 * processParameter once per column. processParameter sets the parameter, reads the value and
 * applies it to the handler, so each line yields one value per parameter at the same time.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GsodTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = LogManager.getLogger();

    // STN--- WBAN   YEARMODA    TEMP       DEWP      SLP        STP      VISIB      WDSP     MXSPD   GUST    MAX     MIN   PRCP   SNDP   FRSHTT
    private static final String[] expectedHeaders = { "STN---","WBAN","YEARMODA","TEMP", "DEWP", "SLP",  "STP", "VISIB", "WDSP", "MXSPD","GUST","MAX", "MIN", "PRCP", "SNDP", "FRSHTT" };

    private TimeSeriesContentHandler contentHandler = null;
    private LineReader reader = null;
    private String virtualFileName = null;
    /**
     * 139 characters cover every column read; the last one read is the TORNADO flag at index 137.
     */
    private final char[] buffer = new char[139];
    private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

    @Override
    public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.checkHeaderLine();
        // Reading stops at the first call that returns zero or fewer characters.
        while(reader.readLine(buffer) > 0) {
            processLine();
        }
    }

    /**
     * The six FRSHTT digits at 132 to 137 become six separate one-character parameters, from FOG
     * to TORNADO.
     */
    private void processLine() {
        // Set header
        header.setLocationId(new String(buffer, 0, 6));
        // Set time
        final String year = new String(buffer, 14, 4);
        final String month = new String(buffer, 18, 2);
        final String day = new String(buffer, 20, 2);
        // The date comes from four year digits at 14, two month digits at 18 and two day digits at
        // 20.
        final long time = DateUtils.getTime(TextUtils.parseInt(year), TextUtils.parseInt(month), TextUtils.parseInt(day));
        contentHandler.setTime(time);

        processParameter("TEMP", 24, 6, "9999.9");
        // Count columns pass an empty missing indicator, which never matches because readValue
        // turns blank fields into NaN before comparing; so only blank counts become NaN.
        processParameter("TEMP_COUNT", 31, 2, "");
        processParameter("DEWP", 35, 6, "9999.9");
        processParameter("DEWP_COUNT", 42, 2, "");
        processParameter("SLP", 46, 6, "9999.9");
        processParameter("SLP_COUNT", 53, 2, "");
        processParameter("STP", 57, 6, "9999.9");
        processParameter("STP_COUNT", 64, 2, "");
        processParameter("VISIB", 68, 5, "999.9");
        processParameter("VISIB_COUNT", 74, 2, "");
        processParameter("WDSP", 78, 5, "999.9");
        processParameter("WDSP_COUNT", 84, 2, "");
        processParameter("MXSPD", 88, 5, "999.9");
        processParameter("GUST", 95, 5, "999.9");
        processParameter("MAX", 102, 6, "9999.9");
        processParameter("MIN", 110, 6, "9999.9");
        processParameter("PRCP", 118, 5, "99.99");
        processParameter("SNDP", 125, 5, "999.9");

        // Flags
        processParameter("FOG", 132, 1, "");
        processParameter("RAIN", 133, 1, "");
        processParameter("SNOW", 134, 1, "");
        processParameter("HAIL", 135, 1, "");
        processParameter("THUNDER", 136, 1, "");
        processParameter("TORNADO", 137, 1, "");
    }

    private void processParameter(final String parameter, final int columnStart, final int width, final String missingValue) {
        header.setParameterId(parameter);
        contentHandler.setTimeSeriesHeader(header);
        final float value = readValue(columnStart, width, missingValue);
        contentHandler.setValue(value);
        contentHandler.applyCurrentFields();
    }

    /**
     * A field that is blank, or equal to the column's missing indicator after trimming, gives NaN;
     * for TEMP at column 24, the text 9999.9 gives NaN and 32.4 gives 32.4.
     */
    private float readValue(final int columnStart, final int columnWidth, final String missingIndicator) {
        final String s = TextUtils.trimToNull(new String(buffer, columnStart, columnWidth));
        if(s == null) return Float.NaN;
        if(s.equals(missingIndicator)) return Float.NaN;
        return TextUtils.parseFloat(s);
    }

    private void checkHeaderLine() throws IOException {
        // The first line is consumed in every case, so data parsing always begins with the second
        // line.
        final String[] headers = TextUtils.split(reader.readLine(), ' ');
        if(!StringArrayUtils.equals(expectedHeaders, headers)) {
            log.warn("Input file " + virtualFileName + " does not follow expected GSOD format, first line does not contain the expected headers.");
        }
    }
}
