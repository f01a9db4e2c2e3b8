/*
 * Reads tab-separated daily lines of station, date and value, giving one value per line at the
 * dd/MM/yyyy date in the handler's default time zone; "nan" marks a missing value.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UruguayDcTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    // ------------ Uruguay stations ------------
    //   DC210   14/11/2011   35.0
    // ------------------------------------------

    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        contentHandler.addMissingValue("nan");

        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String[] words = new String[3];
        int nrWords;
        while ((nrWords = reader.readLine('\t', words)) != -1) {
            // Exactly three fields are required; any other count stops parsing with an IOException
            // naming the line number.
            if (nrWords != 3) {
                throw new IOException("Wrong format at line " + reader.getLineNumber() +
                        ". Example of the expected line (tab is column separator) :   DC210\t14/11/2011\t35.0");
            }

            header.setLocationId(words[0]);
            // The time and the reused header are set before the value, then applyCurrentFields
            // stores the value for that location.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", words[1]);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setValue('.', words[2]);
            contentHandler.applyCurrentFields();
        }
    }

}
