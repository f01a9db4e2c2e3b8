/*
 * Reads lines of two space-separated fields, where each line is one value with its own parameter,
 * location and time.
 */
package nl.ixvodex.timeseriesparsers;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TvaTransactionTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    @Override
    public void parse(LineReader reader, String resourceName, TimeSeriesContentHandler contentHandler) throws Exception {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String[] line = new String[2];
        while (reader.readLine(' ', line) != -1) {
            // The first field packs a 2-character parameter, an 8-character location (characters 2
            // to 9) and a 12-character yyyyMMddHHmm time (characters 10 to 21), so it needs at
            // least 22 characters; the second field is the value.
            String parameter = line[0].substring(0, 2);
            String location = line[0].substring(2, 10);
            String timeString = line[0].substring(10, 22);
            String valueString = line[1];

            header.setParameterId(parameter);
            header.setLocationId(location);

            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmm", timeString );
            contentHandler.setValue('.', valueString);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.applyCurrentFields();
        }
    }

}
