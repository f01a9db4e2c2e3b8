/*
 * Reads tab-separated lines, each holding a location ID, a date, a time and four values, and sends
 * each value to the content handler as its own point. One header object is reused: its location is
 * set per line and its parameter per value, so each line yields four points sharing one timestamp.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

@SuppressWarnings("unused")
public class UruguayTractebelTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final String[] PARAMETERS = {"Nivel","Volume","Afluente","Defluente"};

    @Override
    public void parse(LineReader reader, String path, TimeSeriesContentHandler contentHandler) throws Exception {
        // Cells reading "nan" count as missing values.
        contentHandler.addMissingValue("nan");
        DefaultTimeSeriesHeader ts = new DefaultTimeSeriesHeader();
        int columnCount = 7; // Example TRMAC001 03/10/2011 12:00 479.39       95.52       1012.0               1228.0
        String[] fields = new String[columnCount];
        int count;

        while ((count = reader.readLine('\t', fields)) != -1) {

            // A line without exactly seven fields aborts the whole parse instead of being skipped.
            if (count != columnCount) {
                throw new IOException("Wrong format at line " + reader.getLineNumber() + ". Example of the expected line (tab is column separator) : " + " TRMAC001	03/10/2011	12:00	479.39	95.52	1012.0	1228.0");
            }


            ts.setLocationId(fields[0]);
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[1], "HH:mm", fields[2]);

            // Value columns 3 to 6 map in order onto PARAMETERS, so column 3 is "Nivel" and column
            // 6 is "Defluente".
            for (int i = 0, l = PARAMETERS.length; i < l; i++) {
                ts.setParameterId(PARAMETERS[i]);
                contentHandler.setTimeSeriesHeader(ts);
                contentHandler.setValue('.', fields[3 + i]);
                contentHandler.applyCurrentFields();
            }
        }
    }
}
