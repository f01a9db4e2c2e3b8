/*
 * Reads a table of monthly climate index values, either over HTTP or from a text source, and
 * writes one value per parsable month to a TimeSeriesContentHandler. Both public entry points
 * reach the private parse, which checks a jan-to-dec header line and then reads each row as a year
 * in its first four characters followed by month fields. Each value is dated the first of its
 * month at midnight, in the handler's default time zone.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class AoClimateIndexTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>,TextParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
            // Timeouts are 10 seconds to connect and 10 minutes to read. The reader is closed
            // before the connection is disconnected, even when parsing throws.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try
            {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10 * 60 * 1000);

                LineReader reader = new LineReader(new InputStreamReader(connection.getInputStream()),"AOIndex");  // NON-NLS
                try
                {
                    parse(reader, timeSeriesContentHandler);
                }
                finally
                {
                    reader.close();
                }
            }
            finally
            {
                connection.disconnect();
            }
    }

    @Override
    public void parse(LineReader lineReader, String virtualFileName, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception  {
         parse(lineReader, timeSeriesContentHandler);
    }

    /**
     * The header is set once before any row; rows that fail the year check are skipped without
     * error.
     */
    private void parse(LineReader reader, TimeSeriesContentHandler contentHandler) throws Exception {

        this.contentHandler = contentHandler;
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        contentHandler.setTimeSeriesHeader(header);

        // find header
        String line = reader.readLine();
        // Only the first line may be the header; a first line that doesn't match ends the parse
        // with IOException.
        if (! isHeaderLine(line))
            throw new IOException("No header found"); // NON-NLS

        while ((line = reader.readLine()) != null)
        {
           // Integer.MIN_VALUE marks a line whose first four characters aren't a year, such as a
           // blank or text line.
           int functionalYear = TextUtils.tryParseInt(line, 0, 4, Integer.MIN_VALUE);

           if(functionalYear == Integer.MIN_VALUE){
               // not a parsable year
               continue;
           }

            // Field i after the year is month i+1, so the first field is January.
            final String[] values = TextUtils.split(line.substring(4, line.length()), 7);
            for(int i=0; i<values.length; i++){
                // Double.MIN_VALUE serves as the not-parsable marker. Such fields are skipped but
                // keep their slot, so later fields still get their own month.
                double value = TextUtils.tryParseDouble(values[i], Double.MIN_VALUE);
                if(value == Double.MIN_VALUE) {
                    // not a parsable number
                    continue;
                }

                this.contentHandler.setTime(contentHandler.getDefaultTimeZone(), functionalYear, i+1, 1, 0, 0, 0, 0); // increment with 1 for the month index
                this.contentHandler.setValue((float)value);
                this.contentHandler.applyCurrentFields();
            }
        }
    }

    /**
     * Only checks that there are 12 columns, the first being jan and the last being dec.
     */
    private boolean isHeaderLine(String headerLine) {
        // Splits on spaces. For example, "Jan Feb Mar Apr May Jun Jul Aug Sep Oct Nov Dec" passes,
        // while a line with 13 columns, such as one starting with a year label, fails.
        final String[] columns = TextUtils.split(headerLine, ' ');
        if(columns.length != 12){
            return false;
        }
        if(columns[0].equalsIgnoreCase("jan") && columns[11].equalsIgnoreCase("dec")){
            return  true;
        }
        return false;
    }

}
