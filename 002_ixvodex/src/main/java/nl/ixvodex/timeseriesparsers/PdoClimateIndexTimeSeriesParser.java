/*
 * Reads a monthly climate index table either from a URL or from an already open reader; both entry
 * points use the private parse. Lines are ignored until a header "year jan … dec" is found. Each
 * later line gives a year in its first four characters and monthly values after character 6. Each
 * value becomes a point on the first day of its month at 00:00 in the handler's default time zone,
 * under one header with no ids, and -9999 counts as missing.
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

public class PdoClimateIndexTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, TextParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler contentHandler = null;

    public PdoClimateIndexTimeSeriesParser() {
    }

    @Override
    public void parse(URL serverURL, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        HttpURLConnection con = (HttpURLConnection) serverURL.openConnection();
        try {
            // Connecting may take 10 s; reads may take up to 10 minutes. The reader is closed
            // before the connection is disconnected.
            con.setConnectTimeout(10000);
            con.setReadTimeout(600000);
            // "AOIndex" is only the virtual file name used by the reader.
            LineReader reader = new LineReader(new InputStreamReader(con.getInputStream()), "AOIndex");
            try {
                parse(reader, contentHandler);
            } finally {
                reader.close();
            }
        } finally {
            con.disconnect();
        }
    }

    @Override
    public void parse(LineReader reader, String dataSourceFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        parse(reader, contentHandler);
    }

    private void parse(LineReader reader, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        this.contentHandler.addMissingValue(-9999.0F);
        boolean headerFound = false;

        contentHandler.setTimeSeriesHeader(new DefaultTimeSeriesHeader());

        String line;
        while ((line = reader.readLine()) != null) {

            if (!headerFound) {

                headerFound = isHeaderLine(line);

            } else {

                // The first line after the header whose first four characters are not an integer
                // ends the data, even if more lines follow.
                int year = TextUtils.tryParseInt(line, 0, 4, Integer.MIN_VALUE);
                if (year == Integer.MIN_VALUE)
                    break;

                String str = line.substring(6, line.length());
                // Field position i gives month i + 1, so a line with fewer fields only fills the
                // first months.
                String[] values = TextUtils.split(str, 7);

                for (int i = 0; i < values.length; i++) {
                    // Double.MIN_VALUE is the smallest positive double and serves as the "not a
                    // number" marker; fields that fail to parse are skipped, so no point is
                    // written for that month.
                    double f = TextUtils.tryParseDouble(values[i], Double.MIN_VALUE);
                    if (f == Double.MIN_VALUE)
                        continue;

                    this.contentHandler.setTime(contentHandler.getDefaultTimeZone(), year, i + 1, 1, 0, 0, 0, 0);
                    this.contentHandler.setValue((float) f);
                    this.contentHandler.applyCurrentFields();
                }
            }
        }
        // A stream with no header line is treated as an error; a header followed by no data lines
        // is not.
        if (!headerFound)
            throw new IOException("No header or data found");
    }

    /**
     * Example: "YEAR JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC" has 13 tokens and matches
     * case-insensitively; only the first, second and last tokens are compared.
     */
    private boolean isHeaderLine(String line) {
        String[] elms = TextUtils.split(line, ' ');
        if (elms.length != 13)
            return false;

        if (!elms[0].equalsIgnoreCase("year"))
            return false;
        if (!elms[1].equalsIgnoreCase("jan"))
            return false;
        if (!elms[12].equalsIgnoreCase("dec"))
            return false;

        return true;
    }
}
