/*
 * Reads a space-separated table with quoted fields: a header row listing parameter ids after the
 * keywords "stn" and "time", then one row per station and time. Each row gives the location, a
 * timestamp whose first ten characters are read as yyyyMMddHH, and one value per parameter in
 * header order. "NA" marks a missing value.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class Eksw2005TimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(Eksw2005TimeSeriesParser.class);

    private LineReader reader = null;
    private String[] parameterIds = null;

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        contentHandler.addMissingValue("NA");
        this.reader = reader;
        // Set before parseFileParameters so empty lines are skipped from the start of reading.
        this.reader.setSkipEmptyLines(true);

        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        parseFileParameters();

        // Holds the location, the time, and then one token per parameter.
        final String[] buffer = new String[2 + parameterIds.length];

        while (this.reader.readLine(' ', '"', buffer) != -1) {
            header.setLocationId(buffer[0]);
            // Only the leading yyyyMMddHH part of the time token is parsed; any further characters
            // are ignored.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHH", TextUtils.left(buffer[1], "yyyyMMddHH".length()));
            for (int i = 0; i < parameterIds.length; i++) {
                header.setParameterId(parameterIds[i]);
                contentHandler.setTimeSeriesHeader(header);
                contentHandler.setValue('.', buffer[i + 2]);
                contentHandler.applyCurrentFields();
            }
        }
    }

    private void parseFileParameters() throws Exception {
        reader.skipLines(3);

        // Reads the line after three skipped lines as the parameter header; it needs more than two
        // tokens.
        final String[] line = TextUtils.split(reader.readLine(), ' ');

        if (line.length <= 2) {
            throw new IOException("Parameters Id's expected");
        }

        // The keywords are matched ignoring case.
        if (line[0].equalsIgnoreCase("stn") && line[1].equalsIgnoreCase("time")) {
            parameterIds = ObjectArrayUtils.copyOfRange(line, 2, line.length - 2);
            for (int i = 0; i < parameterIds.length; i++) {
                String parameterId = parameterIds[i];
                // indexOf finds the first occurrence, so a smaller position means the id appeared
                // earlier; this is only logged and parsing continues.
                if (ObjectArrayUtils.indexOf(parameterIds, parameterId) != i) {
                    log.error("Duplicate parameter id " + parameterId + " in header");
                }
            }
        } else {
            throw new Exception("Keywords 'stn' and 'time' missing on the fifth header line.");
        }
    }
}
