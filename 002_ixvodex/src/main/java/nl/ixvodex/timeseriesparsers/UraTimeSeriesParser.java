/*
 * Reads semicolon-separated lines of four fields, each giving one value: field 0 holds the
 * location and parameter, field 1 a "dd/MM/yy HH:mm" time in the handler's default time zone, and
 * fields 2 and 3 the value and quality, set through BasqueParserHelper.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UraTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {
        contentHandler.addMissingValueRange(-999.9999F, -999.0F);
        final String[] fields = new String[4];
        while(reader.readLine(';', fields) != -1) {
            final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
            // Location is the first 4 characters and parameter the last 5, trimmed, so "LOC1 PAR1"
            // gives LOC1 and PAR1; fields shorter than 9 are rejected with the file and line in
            // the message.
            if (fields[0].length() < 9) {
                throw new IOException("location and parameter '" + fields[0] + "' should be specified in a field of at least 9 characters.\n" + reader.getFileAndLineNumber());
            }
            header.setLocationId(fields[0].substring(0, 4));
            header.setParameterId(fields[0].substring(fields[0].length() -5).trim());

            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yy HH:mm", fields[1]);
            BasqueParserHelper.setValueAndQuality(contentHandler, fields[2], fields[3].trim());
            contentHandler.applyCurrentFields();
        }
    }

}
