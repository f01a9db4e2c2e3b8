/*
 * Reads a fixed-layout text file holding one time series. The second line gives the header, whose
 * third word is used as both the location and the parameter id. Lines from the fourth onward hold
 * date, time and value words until a line that begins with "----". A value of "-999" is written as
 * NaN, and every data line is applied straight away.
 */
package nl.ixvodex.timeseriesparsers;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public final class BayernTimeSeriesParser
        implements TextParser<TimeSeriesContentHandler> {

    private final static String EXTERN_MISSING_VALUE = "-999";
    private final static float MISSING_VALUE = Float.NaN;

    @Override
    public void parse(LineReader reader,
                      String virtualFileName,
                      TimeSeriesContentHandler contentHandler)
            throws Exception {

        if (reader == null) throw new IllegalArgumentException("reader == null");
        if (virtualFileName == null)
            throw new IllegalArgumentException("virtualFileName == null");
        if (contentHandler == null)
            throw new IllegalArgumentException("contentHandler == null");

        // Counts lines from 0, so line == 1 is the second line read and line > 2 covers the fourth
        // line onward.
        int line = 0;
        String lineString;
        while ((lineString = reader.readLine()) != null) {

            if (line == 1) {
                final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                header.setCurrentReader(reader);
                // The third whitespace-separated word, e.g. "X" from "a b X", becomes both ids.
                final String[] fields = TextUtils.splitToWords(lineString);
                header.setLocationId(fields[2]);
                header.setParameterId(fields[2]);
                contentHandler.setTimeSeriesHeader(header);
            }

            if (line > 2) {
                if (lineString.substring(0, 4).compareTo("----") == 0)
                    break; // end of data reached

                final String[] fields = TextUtils.splitToWords(lineString);
                contentHandler
                        .setTime(contentHandler.getDefaultTimeZone(), "dd.MM.yyyy HH:mm", fields[0] + " " + fields[1]);
                // The fourth word holds the value; the third word is not read.
                if (fields[3].compareTo(EXTERN_MISSING_VALUE) == 0)
                    contentHandler.setValue(MISSING_VALUE);
                else
                    contentHandler.setValue(Float.parseFloat(fields[3]));
                contentHandler.applyCurrentFields();
            }
            line++;
        }
    }
}
