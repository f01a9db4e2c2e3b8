/*
 * Reads tab-separated lines of station, date, time and value, one value per line, with the time
 * read as dd/MM/yyyy and HH:mm in the handler's default time zone and '.' as decimal separator.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UruguayDatawiseTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    // ------------ Uruguay stations ------------
    //         100   04/10/2011   15:12   175
    //         100   04/10/2011   17:00  -----
    // ------------------------------------------

    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        contentHandler.addMissingValue("nan");

        // One header object is reused and handed to the handler again for each line after its
        // location is set.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String[] words = new String[4];
        int nrWords;
        while ((nrWords = reader.readLine('\t', words)) != -1) {
            // Exactly four fields are required; any other count ends parsing with an IOException
            // that cites the line number.
            if (nrWords != 4) {
                throw new IOException("Wrong format at line " + reader.getLineNumber() +
                        ". Example of the expected line (tab is column separator) :  100   04/10/2011   15:12   175");
            }

            header.setLocationId(words[0]);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", words[1], "HH:mm", words[2]);
            contentHandler.setValue('.', words[3]);
            contentHandler.applyCurrentFields();
        }
    }

}
