/*
 * Reads repeating blocks that each begin with a date line. Three lines later come the location,
 * the parameter (the next line is taken instead if it starts with a digit) and the unit. After
 * five more lines come "time#value" rows. A new header is sent only when the location or parameter
 * differs from the previous block, so consecutive blocks of one series extend it. Each row's time
 * is the block's dd.MM.yyyy date plus the row's HH:mm, and values use a comma as the decimal
 * separator.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class PegelOnlineTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    @Override
    public void parse(LineReader reader, String sourceName, TimeSeriesContentHandler handler) throws IOException {
        DefaultTimeSeriesHeader header = null;
        // Empty lines must count, because the layout is located with fixed skipLines offsets.
        reader.setSkipEmptyLines(false);
        String date;
        while ((date = reader.readLine()) != null) {
            reader.skipLines(3);
            String newLocationId = reader.readLine();
            String parameter = reader.readLine();
            // if the parameter name starts with a digit, skip the next line
            if (Character.isDigit(parameter.charAt(0)))
                parameter = reader.readLine();
            String unit = reader.readLine();

            // When the series continues from the previous block, the unit line of this block is
            // read but not applied.
            if (header == null || !newLocationId.equals(header.getLocationId()) || !parameter.equals(header.getParameterId())) {
                header = new DefaultTimeSeriesHeader();
                header.setLocationId(newLocationId);
                header.setParameterId(parameter);
                header.setUnit(unit);
                handler.setNewTimeSeriesHeader(header);
                if (handler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                    reader.skipLines(5);
                    // skip the values of this rejected series
                    String[] t1_v1 = new String[2];
                    // Rows are consumed until a line does not split into exactly two '#' fields.
                    // That line is consumed as well, so the next loop pass starts with the line
                    // after it as the next date.
                    while (reader.readLine('#', t1_v1) == 2)
                        ;
                    continue;
                }
            }
            // read day values
            reader.skipLines(5);
            String[] t2_v2 = new String[2];
            while (reader.readLine('#', t2_v2) == 2) {
                handler.setTime(handler.getDefaultTimeZone(), "dd.MM.yyyy", date, "HH:mm", t2_v2[0]);
                handler.setValue(',', t2_v2[1]);
                handler.applyCurrentFields();
            }
        }
    }
}
