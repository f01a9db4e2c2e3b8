/*
 * Reads a monthly climate-index table, from a URL or from a line reader, and passes each value to
 * a content handler as one series per index column. The first line whose space-separated tokens
 * start with yyyy and mm defines the columns. Every later line is split at fixed widths into a
 * year, a month and the index values, and each value is stamped at the first day of its month.
 * Parsing stops at the first line with an asterisk past its first character, and -99.90 is
 * registered as the missing value before any line is read.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TeleconnClimateIndexTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>,
        TextParser<TimeSeriesContentHandler> {
    /**
     * A full table has thirteen columns: the year, the month and eleven further columns, one for
     * each width in COL_WIDTHS.
     */
    private static final int NCOL = 13;
    /**
     * The widths add up to 75 characters: 4 + 4 + ten times 6 + 7.
     */
    private static final int[] COL_WIDTHS = new int[]{4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7};

    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        URLConnection connection = url.openConnection();
        // The connect timeout is 10 seconds, and the read timeout is 10000 * 60 ms, which is 10
        // minutes.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000 * 60);
        LineReader lineReader = new LineReader(new InputStreamReader(connection.getInputStream()), "TeleconnClimateIndex");
        try {
            parse(lineReader, contentHandler);
        } finally {
            // The reader is closed in finally, so the connection stream is released even when
            // parsing throws.
            lineReader.close();
        }
    }

    public void parse(LineReader lineReader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        parse(lineReader, contentHandler);
    }

    /**
     * Lines are scanned until a header is found, and every line after it is treated as data;
     * numberOfValues stays below 1 until then and afterwards holds the field count that each data
     * line must match.
     */
    private static void parse(LineReader lineReader, TimeSeriesContentHandler contentHandler) throws Exception {
        contentHandler.addMissingValue("-99.90");
        int numberOfValues = 0;
        // The array is sized NCOL + 1 because parseHeaders accepts a 14-token header and then
        // merges its last two tokens.
        String[] headers = new String[NCOL + 1];

        String line;
        while ((line = lineReader.readLine()) != null) {
            if (numberOfValues < 1) {
                //parameter headers
                numberOfValues = parseHeaders(line, headers);
                if (numberOfValues >= 1) {
                    DefaultTimeSeriesHeader tsh = new DefaultTimeSeriesHeader();
                    // Series alias i - 2 is bound to header column i, so the header "yyyy mm A B"
                    // gives alias 0 the id A and alias 1 the id B; data column i later selects the
                    // same alias.
                    for (int i = 2; i < numberOfValues; i++) {
                        tsh.setParameterId(headers[i]);
                        contentHandler.createTimeSeriesHeaderAlias(i - 2, tsh);
                    }
                }
                continue;
            }

            // Because the test is indexOf > 0, an asterisk in the first character is ignored and
            // only an asterisk later in the line ends the table.
            if (line.indexOf('*') > 0) break;

            String[] data = TextUtils.split(line, COL_WIDTHS);
            // A line that splits into no fields is skipped, and any other field count that differs
            // from the header raises an IOException carrying the line number.
            if (data.length < 1) continue;
            if (data.length != numberOfValues) {
                throw new IOException("Error at line " + lineReader.getLineNumber() + ':' + line +
                        ".  Expected number of fields=" + numberOfValues);
            }

            int year = parseYear(data[0]);

            if (year == -1)
                throw new IOException("Error at line " + lineReader.getLineNumber() + ':' + line +
                        ".  Cannot parse year");

            int month = parseMonth(data[1]);

            if (month == -1)
                throw new IOException("Error at line " + lineReader.getLineNumber() + ':' + line +
                        ".  Cannot parse month");

            // Every value in the row shares this time, so it is set once before the column loop.
            contentHandler.setTime(DateUtils.getTime(year, month, 1));

            for (int i = 2; i < numberOfValues; i++) {
                contentHandler.setTimeSeriesHeader(i - 2);
                contentHandler.setValue('.', data[i]);
                contentHandler.applyCurrentFields();
            }
        }
    }

    /**
     * Returns the token count, or -1 when there are fewer than three tokens or the first two are
     * not yyyy and mm (in any case). A 14-token header has tokens 12 and 13 joined with a space
     * into token 12 and returns 13.
     */
    private static int parseHeaders(String line, String[] headers) {
        int nheaders = TextUtils.split(line, ' ', headers);
        if (nheaders < 3) return -1;
        if (!headers[0].equalsIgnoreCase("yyyy")) return -1;
        if (!headers[1].equalsIgnoreCase("mm")) return -1;
        if (nheaders == NCOL + 1) {
            headers[NCOL - 1] = headers[NCOL - 1] + ' ' + headers[NCOL];
            nheaders--;
        }
        return nheaders;
    }

    private static int parseYear(String yearString) {
        try {
            int year = TextUtils.parseInt(yearString.trim());
            // Only years 1801 to 2499 are accepted; any other year, or unparsable text, gives -1,
            // which the caller turns into an IOException.
            if (year <= 1800 || year >= 2500) return -1;
            return year;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int parseMonth(String monthString) {
        try {
            int month = TextUtils.parseInt(monthString.trim());
            // Valid months are 1 to 12; 0, 13 or unparsable text gives -1.
            if (month <= 0 || month >= 13) return -1;
            return month;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
