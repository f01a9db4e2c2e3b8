/*
 * Reads a fixed-width text file with several locations side by side. parseHeader takes the
 * parameter from the first line and, from the second line, a forecast time in the first 16
 * characters plus one location id per 9-character column, and registers the header for each column
 * under its column index. parseData then reads each remaining line the same way, setting the time
 * and writing each column's value through the header registered for that index. parseHeader must
 * run first, since parseData relies on the column count and aliases it sets up.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BfgTimeSeriesParser
        implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = LogManager.getLogger();

    private static final int TIME_COLUMN_WIDTH = 16;
    private static final int DATA_COLUMN_WIDTH = 9;

    /**
     * Held in fields so that parseHeader and parseData can share the input of a single parse call.
     */
    private LineReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;
    /**
     * Stays -1 until parseHeader has run, which no data line could match.
     */
    private int locationCount = -1;

    public BfgTimeSeriesParser() {
    }

    @Override
    public void parse(LineReader reader,
                      String virtualFileName,
                      TimeSeriesContentHandler contentHandler)
            throws IOException {

        this.reader = reader;
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;

        parseHeader();
        parseData();
    }

    private void parseHeader() throws IOException {

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setCurrentReader(reader);
        String[] tokens = new String[3];

        // Splits the first line on spaces, keeping double-quoted text together, into at most three
        // tokens; the third is the parameter id, or null when blank.
        reader.readLine(' ', '"', tokens);
        header.setParameterId(TextUtils.trimToNull(tokens[2]));

        String line = reader.readLine().trim();
        header.setForecastTime(contentHandler.getDefaultTimeZone(), "yyyy MM dd HH mm",
                line.substring(0, TIME_COLUMN_WIDTH));

        // Skips one separator character after the 16-character time and splits the rest on the
        // 9-character column width.
        String[] locationIds = TextUtils.split(line.substring(TIME_COLUMN_WIDTH + 1), DATA_COLUMN_WIDTH);
        locationCount = locationIds.length;
        // The same header object is changed and registered under each column index 0, 1, 2 and so
        // on.
        for (int i = 0; i < locationIds.length; i++) {
            header.setLocationId(locationIds[i]);
            contentHandler.createTimeSeriesHeaderAlias(i, header);
        }
    }

    private void parseData() throws IOException {

        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();

            // Lines shorter than the time column are logged as invalid and skipped.
            if (line.length() < TIME_COLUMN_WIDTH) {
                log.error("Invalid line detected in the file " + virtualFileName + ":\n" + line);
                continue;
            }

            // A line of 16 or 17 characters holds a time but no room for data, so it is skipped
            // without a log entry.
            if (line.length() < TIME_COLUMN_WIDTH + 2) continue;

            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyy MM dd HH mm",
                    line.substring(0, TIME_COLUMN_WIDTH));
            String[] dataColumns = TextUtils.split(line.substring(TIME_COLUMN_WIDTH + 1), DATA_COLUMN_WIDTH);

            // A line whose column count differs from the header's location count is logged and
            // skipped, so no value in it is written.
            if (locationCount != dataColumns.length) {
                log.error("Line must have " + locationCount + " columns. Line:" + line);
                continue;
            }

            for (int i = 0; i < dataColumns.length; i++) {

                // Selects the header registered for column i in parseHeader, so each value goes to
                // the location at the same position in the header line.
                contentHandler.setTimeSeriesHeader(i);
                // Values use a dot as the decimal separator.
                contentHandler.setValue('.', dataColumns[i]);
                contentHandler.applyCurrentFields();
            }
        }
    }
}
