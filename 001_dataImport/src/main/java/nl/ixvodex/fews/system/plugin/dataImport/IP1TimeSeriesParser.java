/*
 * Imports comma-separated lines of 37 columns, where column 0 holds the location and column 1 a
 * time stamp "yyyyMMddHHmmss" in the handler's default time zone, both with quotes stripped. For
 * each line the time is set first, then for each of the seven mapped columns a header alias is
 * registered with the line's location and that column's parameter, and the column's value is
 * applied. virtualFileName is only checked for null.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class IP1TimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = Logger.getLogger(IP1TimeSeriesParser.class);

    /**
     * Single and double quotes are removed from the location and time texts.
     */
    private static final char[] QUOTE_CHARACTERS = {'\'', '"'};

    private LineReader reader = null;
    private char columnSeparatorChar = ',';
    /**
     * Size of the buffer that readLine fills for every line.
     */
    private int totalColumnCount = 37;

    /**
     * Only columns which are set in columnOfInterest map will be parsed from the import stream to fews.
     * fews locationid are created from line[0]
     */
    private static final HashMap<Integer, String> columnOfInterest = new HashMap<Integer, String>();
    static {
        // Keys are 1-based column numbers; the value is read from line[key - 1], so key 10 reads
        // line[9].
        columnOfInterest.put(10, "temperature_air");
        columnOfInterest.put(18, "precipitation");
        columnOfInterest.put(19, "precipitation_corr");
        columnOfInterest.put(21, "waterlevel_1");
        columnOfInterest.put(22, "waterlevel_2");
        columnOfInterest.put(34, "discharge");
        columnOfInterest.put(35, "waterlevel_3");
    }

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        if (reader == null) { throw new IllegalArgumentException("reader == null"); }
        if (virtualFileName == null) { throw new IllegalArgumentException("virtualFileName == null"); }
        if (contentHandler == null) { throw new IllegalArgumentException("contentHandler == null"); }
        this.reader = reader;
        // One array is reused for all lines and overwritten by each readLine call.
        String line[] = new String[this.totalColumnCount];
        while (this.reader.readLine(this.columnSeparatorChar, line) != -1) {
            DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            header.setCurrentReader(reader);
            // parse dt and push it to the contentHandler
            String theTime = TextUtils.removeCharacters(line[1], QUOTE_CHARACTERS);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmmss", theTime);
            // Alias numbers 0 to 6 follow the map's iteration order and are redefined on every
            // line with that line's location.
            int i = 0;
            for (Map.Entry<Integer, String> entry : columnOfInterest.entrySet()) {
                String theLoc = TextUtils.removeCharacters(line[0], QUOTE_CHARACTERS);
                header.setLocationId(theLoc);
                header.setParameterId(entry.getValue());

                contentHandler.createTimeSeriesHeaderAlias(i, header);
                contentHandler.setTimeSeriesHeader(i);

                String valueText = line[entry.getKey() - 1];
                contentHandler.setValue('.', valueText);
                contentHandler.applyCurrentFields();
                i++;
            }
        }
    }
}
