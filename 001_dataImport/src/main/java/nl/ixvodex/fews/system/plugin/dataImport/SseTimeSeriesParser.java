/*
 * Reads comma-separated records of location, value, time and parameter, and passes each record to
 * the content handler as one value.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class SseTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    @Override
    public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws IOException {
        // Lines starting with * are skipped as comments.
        reader.setCommentLinePrefix('*');

        DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        String buffer[] = new String[4];
        // readLine fills the four fields of each record, honoring double quotes, and returns -1 at
        // end of input.
        while (reader.readLine(',', '\"', buffer) != -1) {
            timeSeriesHeader.setLocationId(buffer[0]);
            // The value uses '.' as its decimal separator, and the time is parsed with the pattern
            // below in the handler's default zone.
            contentHandler.setValue('.',buffer[1]);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(),"dd/MM/yyyy HH:mm:ss",buffer[2]);
            timeSeriesHeader.setParameterId(buffer[3]);
            timeSeriesHeader.setUnit(buffer[3]);
            contentHandler.setTimeSeriesHeader(timeSeriesHeader);
            contentHandler.applyCurrentFields();
        }

    }
}
