/*
 * Reads comma-separated klepstanden lines and hands one value per line to the handler. Each line
 * with at least four fields gives a location id made from the first word of field 0 plus fields 1
 * and 2. The parameter and value are split from field 3 at the colon. The time is taken from field
 * 0 after its second space and parsed with the pattern "MMM d yyyy HH:mm:ss" in the handler's
 * default time zone. Lines with fewer fields, or with fewer than two spaces in field 0, are
 * skipped.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for klepstanden files with comma separated lines. The first field holds an id
 * followed by the date and time, the fourth field holds "parameter: value".
 */
public class IJGKlepstandenTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(final LineReader in, final String path, final TimeSeriesContentHandler handler) throws IOException {
        reader = in;
        contentHandler = handler;
        parseData();
    }

    private void parseData() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // The line is trimmed before splitting, so leading and trailing whitespace does not
            // end up in the first and last fields.
            String[] fields = TextUtils.split(line.trim(), ',');
            if (fields.length < 4) continue;
                // Example: fields "K1 x rest", "A" and "B" give the location id "K1_A_B".
                final String locationId = TextUtils.leftFrom(fields[0],' ') + "_" + fields[1] + "_" + fields[2];
                // the time text starts after the second space of the first field
                int ind0, ind1;
                ind0 = fields[0].indexOf(' ');
                if (ind0 == -1) {
                    continue;
                }
                ind1 = fields[0].indexOf(' ', ind0 + 1);
                if (ind1 == -1) {
                    continue;
                }
                // Example: for field 0 "K1 x rest", ind0 is 2, ind1 is 4 and the time text is
                // "rest".
                String time = fields[0].substring(ind1 + 1);

                String parameterId = TextUtils.leftFrom(fields[3], ':');
                String valueText = TextUtils.rightFrom(fields[3], ':');

                // A new header is set for every line, because the location and parameter can
                // differ from line to line.
                DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                header.setLocationId(locationId);
                header.setParameterId(parameterId);
                contentHandler.setTimeSeriesHeader(header);
                contentHandler.setTime(contentHandler.getDefaultTimeZone(), "MMM d yyyy HH:mm:ss", time);
                // The '.' is the decimal separator for the value text.
                contentHandler.setValue('.', valueText);

                contentHandler.applyCurrentFields();
        }
    }
}
