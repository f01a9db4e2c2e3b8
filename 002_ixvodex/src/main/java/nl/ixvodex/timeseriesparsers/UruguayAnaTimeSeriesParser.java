/*
 * Reads tab-separated lines of exactly six fields, station, date, time and three values, and emits
 * one time with three values per line; any other field count stops parsing with an IOException.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UruguayAnaTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    /**
     * Parameter ids in the order of the value columns: PARAMETERS[i] takes field i + 3.
     */
    private static final String[] PARAMETERS = {"Precipitacion", "Nivel", "Caudal"};

    // ------------ Uruguay stations ------------
    //   74100000	03/10/2011	12:00	0.0	249	1566.10
    //   74380000	03/10/2011	12:00	0.0	-999	-999.00
    // ------------------------------------------

    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        contentHandler.addMissingValue("nan");

        // One header object is reused and passed to the handler again after each change of
        // parameter.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String[] words = new String[7];
        int nrWords;
        while ((nrWords = reader.readLine('\t', words)) != -1) {
            if (nrWords != 6) {
                throw new IOException("Wrong format at line " + reader.getLineNumber() +
                        ". Example of the expected line (tab is column separator) :  74100000\t03/10/2011\t12:00\t0.0\t249\t1566.10");
            }

            header.setLocationId(words[0]);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", words[1], "HH:mm", words[2]);
            for(int i = 0, n = PARAMETERS.length; i < n; i++) {
                header.setParameterId(PARAMETERS[i]);
                contentHandler.setTimeSeriesHeader(header);
                // Values use '.' as decimal separator, and the text "nan" counts as missing.
                contentHandler.setValue('.', words[i + 3]);
                contentHandler.applyCurrentFields();
            }
        }
    }

}
