/*
 * setTimeSeriesTableMetadata must be called before parse. parse first turns the metadata into one
 * reused header per VALUE column and a single date-time pattern. For each comma-separated line it
 * joins the DATE_TIME fields, sets that time on the handler, then for every VALUE column sets the
 * header. If the handler does not reject that header at that time, parse hands over the field and
 * applies it.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadata.ColumnType;
import nl.ixvodex.util.timeseries.TimeSeriesTableMetadataConsumer;

/**
 * Reads comma separated text by the columns of a {@link TimeSeriesTableMetadata}: the DATE_TIME column gives the
 * time of a row (parsed with the column's date-time pattern in the handler's default time zone; several DATE_TIME
 * columns, e.g. a date and a time, are joined with a space), and each VALUE column holds the value of the series
 * with the column's location, parameter and unit. A row that repeats the column names (a header row) and empty
 * rows are skipped; a blank value is missing.
 */
public class GeneralCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeSeriesTableMetadataConsumer {

    /**
     * Stays null until setTimeSeriesTableMetadata is called, and parse throws
     * IllegalStateException in that case.
     */
    private TimeSeriesTableMetadata metadata = null;

    public GeneralCsvTimeSeriesParser() {
    }

    @Override
    public void setTimeSeriesTableMetadata(TimeSeriesTableMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        if (metadata == null) throw new IllegalStateException("No TimeSeriesTableMetadata set");
        ColumnType[] columnTypes = metadata.getColumnTypes();
        String[] columnNames = metadata.getColumnNames();

        // Built in column order. For example, DATE_TIME formats yyyy-MM-dd and HH:mm give
        // "yyyy-MM-dd HH:mm".
        StringBuilder pattern = new StringBuilder();
        // Indexed by column, so entries stay null for non-VALUE columns and the value loop skips
        // them.
        DefaultTimeSeriesHeader[] headers = new DefaultTimeSeriesHeader[columnTypes.length];
        for (int i = 0; i < columnTypes.length; i++) {
            if (columnTypes[i] == ColumnType.DATE_TIME) {
                if (pattern.length() > 0) pattern.append(' ');
                pattern.append(metadata.getDateTimeFormats()[i]);
            } else if (columnTypes[i] == ColumnType.VALUE) {
                headers[i] = new DefaultTimeSeriesHeader(metadata.getLocationIds()[i], metadata.getParameterIds()[i]);
                // The units array is optional; without it the headers carry no unit.
                if (metadata.getUnits() != null) headers[i].setUnit(metadata.getUnits()[i]);
            }
        }
        if (pattern.length() == 0) throw new IllegalArgumentException("No DATE_TIME column in the table metadata of " + virtualFileName);
        TimeZone timeZone = contentHandler.getDefaultTimeZone();
        FastDateFormat dateFormat = FastDateFormat.getInstance(pattern.toString(), timeZone, Locale.US, null);

        reader.setSkipEmptyLines(true);
        StringBuilder dateTime = new StringBuilder();
        for (String[] fields; (fields = reader.readLine(',')) != null; ) {
            // A row equal to all column names is skipped wherever it occurs, not only on the first
            // line.
            if (isColumnNamesRow(fields, columnNames)) continue;
            // Longer rows pass with their extra fields ignored, and a shorter row stops the whole
            // parse.
            if (fields.length < columnTypes.length) {
                throw new IOException("Expected " + columnTypes.length + " columns and not " + fields.length + " at " + reader.getFileAndLineNumber());
            }
            dateTime.setLength(0);
            // Uses the same column order as the pattern, trimming each field, so "2024-03-15" and
            // " 12:00" become "2024-03-15 12:00".
            for (int i = 0; i < columnTypes.length; i++) {
                if (columnTypes[i] != ColumnType.DATE_TIME) continue;
                if (dateTime.length() > 0) dateTime.append(' ');
                dateTime.append(fields[i].trim());
            }
            try {
                contentHandler.setTime(dateFormat.parseToMillis(dateTime.toString()));
            } catch (ParseException e) {
                throw new IOException("Time '" + dateTime + "' does not match " + pattern + " at " + reader.getFileAndLineNumber(), e);
            }
            for (int i = 0; i < columnTypes.length; i++) {
                if (headers[i] == null) continue;
                contentHandler.setTimeSeriesHeader(headers[i]);
                // Rejection is asked per row, so a column may be skipped at one time and read at
                // another.
                if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;
                contentHandler.setValue('.', fields[i]);
                contentHandler.applyCurrentFields();
            }
        }
    }

    /**
     * True only when the row has at least as many fields as there are names and every name is
     * non-null and equals its trimmed field, ignoring case. Extra fields do not matter, and null
     * columnNames means no row is ever a header.
     */
    private static boolean isColumnNamesRow(String[] fields, String[] columnNames) {
        if (columnNames == null || fields.length < columnNames.length) return false;
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i] == null || !columnNames[i].equalsIgnoreCase(fields[i].trim())) return false;
        }
        return true;
    }
}
