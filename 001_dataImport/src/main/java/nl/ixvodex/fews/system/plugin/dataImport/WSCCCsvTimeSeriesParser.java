/*
 * Imports a delimited file whose header row names location columns, each optionally followed by a
 * "Qf" flag column, while the parameter comes from the file name. parse works out the separator
 * from the first line and rewinds, then parseCsvTimeSeries reads the header row, takes the
 * parameter from the file name and buffers every data row. It then walks the headers given to
 * setTimeSeriesHeaders, which must be called before parse. For each header it finds the matching
 * column and replays all buffered rows to the content handler.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class WSCCCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer {
    private static final Logger log =  Logger.getLogger(WSCCCsvTimeSeriesParser.class);

    public static final String readerType = "WSCCCsv";

    private TimeSeriesHeader[] headers = null;
    private char columnSeparatorChar;
    private String virtualFileName;

    @Override
    public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
        headers = timeSeriesHeaders;
    }

    @Override
    public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
        this.virtualFileName = virtualFileName;
        // Marks the start so that reset can rewind after the first line has been read to sniff the
        // separator; parseCsvTimeSeries then reads that same line again as the column names.
        reader.mark(200);
        final String headerLine = reader.readLine();

        // Any ';' anywhere in the first line selects semicolons; otherwise commas are assumed.
        columnSeparatorChar = headerLine.contains(";") ? ';' : ',';
        reader.reset();

        parseCsvTimeSeries(reader, contentHandler);
    }

    private void parseCsvTimeSeries(final LineReader reader, final TimeSeriesContentHandler contentHandler) throws IOException {
        int importedTimeSeriesCount = 0;

        final String[] columnNames = reader.readLine(columnSeparatorChar);
        // The parameter is the text between the first whitespace or underscore and the next
        // whitespace or dot, e.g. "abc_WL.csv" splits into "abc" and "WL.csv", and then "WL.csv"
        // yields "WL".
        final String[] nameParts = new File(virtualFileName).getName().split("[\\s\\_]");
        if (nameParts.length < 2)
            throw new IOException("Cannot extract parameter from file name");
        final String[] parameterParts = nameParts[1].split("[\\s\\.]");
        if (parameterParts.length == 0)
            throw new IOException("Cannot extract parameter from file name");
        final String fileParameterId = parameterParts[0];

        // All rows are kept in memory because every matched header replays the full set of rows.
        final ArrayList<String[]> rows = new ArrayList();
        while (true) {
            final String[] row = reader.readLine(columnSeparatorChar);
            if (row == null) {
                break;
            }
            rows.add(row);
        }

        for (TimeSeriesHeader header : headers) {
            contentHandler.setNewTimeSeriesHeader(header);

            final String parameterId = header.getParameterId();
            final String locationId = header.getLocationId();
            final String qfHeader = "Qf";

            int parameterIndex = -1;
            int qfIndex = -1;
            // only the first column named after the location is considered
            for (int i = 0; i < columnNames.length; i++) {
                if (!columnNames[i].equals(locationId)) {
                    continue;
                }
                // A header is imported only if its parameter equals the one from the file name;
                // otherwise the loop breaks with parameterIndex still -1 and the header is
                // skipped.
                if (fileParameterId.equals(parameterId)) {
                    parameterIndex = i;
                    qfIndex = -1;
                    // A flag column is used only when "Qf" sits directly to the right of the
                    // location column.
                    if (i < columnNames.length - 1 && columnNames[i+1].equals(qfHeader)) {
                        qfIndex = parameterIndex + 1;
                    }
                }
                break;
            }

            if (parameterIndex == -1) {
                // The warning is logged only when the file name itself equals the location id;
                // other unmatched headers are skipped without a message.
                if (new File(virtualFileName).getName().equals(locationId)) {
                    log.warn("Time series configured but not present in the input " + readerType + " file: " + locationId + "; " + parameterId);
                }
                continue;
            }

            // Date and time come from the first two fields joined by a space, parsed in the
            // handler's default time zone.
            final DateFormat instance = FastDateFormat.getInstance("ddMMyyyy HH:mm",
                    contentHandler.getDefaultTimeZone(), Locale.getDefault(), null);
            int readRows = 0;

            for (String[] row : rows) {
                try {
                    final Date time = instance.parse(row[0] + ' ' + row[1]);
                    // A value that fails to parse is stored as NaN rather than dropping the row.
                    float value = Float.NaN;
                    try {
                        value = TextUtils.parseFloat(row[parameterIndex]);
                    } catch (NumberFormatException ignored) {}
                    if (qfIndex != -1) {
                        final String flag = row[qfIndex];
                        contentHandler.setFlag(flag);
                    }
                    contentHandler.setTime(time.getTime());
                    contentHandler.setValue(value);
                    contentHandler.applyCurrentFields();
                    readRows++;
                } catch (ParseException e) {
                    if (log.isDebugEnabled())
                        log.debug("Skipping record in the reader file (problem with date/time): " + e.getLocalizedMessage());
                }
            }
            // A header counts as imported only if at least one row had a parseable date.
            if (readRows > 0) {
                importedTimeSeriesCount++;
                if (log.isDebugEnabled()) {
                    log.debug("Imported time series " + parameterId + ", " + locationId);
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("TimeSeriesImport.Debug: import finished, number of processed time series from the file "+ new File(virtualFileName).getName() + ": " + importedTimeSeriesCount);
        }
    }

}
