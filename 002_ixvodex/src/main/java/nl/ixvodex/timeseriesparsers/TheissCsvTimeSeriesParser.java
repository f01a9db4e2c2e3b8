/*
 * Reads a comma-separated, quote-aware export with a four-line header and emits each value by time
 * row and parameter column for a single location. parseHeader must run first because it fills the
 * location, the parameter count and the parameter ids that parse then reads; these instance fields
 * mean one instance handles one stream at a time.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.StringTokenizer;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TheissCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private String locationID;
    private int numberOfParameters;
    private String[] parameters;
    private LineReader lineReader = null;

    private void parseHeader() throws Exception {
        // The location comes from the sixth field of the first line, and parseLocationID keeps
        // only its second token.
        locationID = parseLocationID(lineReader.readLine(',', '"')[5]);

        String[] ids = lineReader.readLine(',', '"');
        // The first two columns are not parameters: column 0 holds the time and column 1 is never
        // read, so 5 ids give 3 parameters.
        numberOfParameters = ids.length - 2;
        parameters = new String[numberOfParameters];
        for (int i = 0; i < numberOfParameters; i++) parameters[i] = ids[i + 2];

        lineReader.skipLines(2);
    }

    private String parseLocationID(String longId) {
        // Tokens are split on underscore, dot or colon, so "a_b.c" yields "b"; an id with fewer
        // than two tokens throws NoSuchElementException.
        StringTokenizer st = new StringTokenizer(longId, "_.:");
        st.nextToken();
        return st.nextToken();
    }

    public void parse(LineReader inputReader, String inputSpec, TimeSeriesContentHandler handler) throws Exception {
        this.lineReader = inputReader;
        parseHeader();

        int nValues = numberOfParameters + 2;

        DefaultTimeSeriesHeader h = new DefaultTimeSeriesHeader();
        h.setLocationId(locationID);
        String[] values = new String[nValues];
        while (inputReader.readLine(',', '"', values) != -1) {
            String timeString = values[0];
            for (int j = 0; j < numberOfParameters; j++) {
                h.setParameterId(parameters[j]);
                // The one header object is changed for each parameter and passed to the handler
                // again before each value.
                handler.setTimeSeriesHeader(h);
                handler.setTime(handler.getDefaultTimeZone(), "yyyy-MM-dd HH:mm:ss", timeString);
                handler.setValue('.', values[j + 2]);
                handler.applyCurrentFields();
            }
        }
    }
}
