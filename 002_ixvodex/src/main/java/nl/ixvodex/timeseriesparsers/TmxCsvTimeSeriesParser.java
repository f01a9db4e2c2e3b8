/*
 * Reads CSV files named after their location, with a column-name line, one skipped line, then rows
 * of date, time and values, emitting one value per row and value column. parseHeader detects the
 * separator, binds an alias to each value column and fixes the column count, which parse then
 * reuses for every row. The instance fields carry this state between the two methods, so one
 * instance reads one file at a time.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TmxCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, FileFilter {
    private char columnSeparator = 0;
    private int columnCount = -1;
    private LineReader reader = null;
    private String virtualFileName = null;
    private TimeSeriesContentHandler contentHandler = null;

    public boolean accept(File file) {
        return "csv".equalsIgnoreCase(FileUtils.getFileExt(file));
    }

    public void parse(LineReader inputReader, String inputSpec, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = inputReader;
        this.virtualFileName = inputSpec;
        this.contentHandler = contentHandler;
        contentHandler.addMissingValue("--");
        contentHandler.addMissingValue("---");
        contentHandler.addMissingValue("???");
        parseHeader();

        char sep = this.columnSeparator;
        String[] parts = new String[columnCount];

        while (inputReader.readLine(sep, parts) != -1) {
            String timeFormat = "HH:mm:ss";
            // A trimmed time of at most five characters, such as 12:30, is read as HH:mm, and a
            // longer one, such as 12:30:45, as HH:mm:ss; a null time also takes HH:mm.
            if (parts[1] == null || parts[1].trim().length() <= 5)
                timeFormat = "HH:mm";
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd-MM-yyyy", parts[0], timeFormat, parts[1]);

            for (int i = 2; i < parts.length; i++) {
                // The alias index equals the column index, matching the aliases that parseHeader
                // creates from column 2 on.
                contentHandler.setTimeSeriesHeader(i);

                String s = parts[i];
                // When ';' is the column separator, a value holding a comma uses the comma as its
                // decimal separator, so "3,5" is read as 3.5; when ',' is the separator, the dot
                // is always used.
                char decSep = (sep != ',' && s != null && s.indexOf(',') != -1) ? ',' : '.';
                contentHandler.setValue(decSep, s);
                contentHandler.applyCurrentFields();
            }
        }
    }

    private void parseHeader() throws IOException {
        String firstLine = reader.readLine();
        if (firstLine == null) {
            // firstLine is null, because inputFile is empty.
            throw new RuntimeException("Could not read the first line of the inputfile, probably because the file " + virtualFileName + " is empty.");
        }
        // A semicolon anywhere in the first line makes it the separator; otherwise a comma is
        // used.
        columnSeparator = firstLine.indexOf(';') == -1 ? ',' : ';';
        String[] colNames = TextUtils.split(firstLine, columnSeparator);
        // The line after the column names is skipped and never read as data.
        reader.skipLines(1);
        final String aFileName = new File(virtualFileName).getName();
        // The location id is the file name up to the first whitespace or dot, so "Lake 2.csv"
        // gives "Lake".
        String[] nameSplit = aFileName.split("[\\s\\.]");
        if (nameSplit.length == 0) throw new IOException("File name should contain space or .csv after location name");
        String locationId = nameSplit[0];

        DefaultTimeSeriesHeader h = new DefaultTimeSeriesHeader();
        for (int i = 2; i < colNames.length; i++) {
            h.setParameterId(colNames[i]);
            h.setLocationId(locationId);
            contentHandler.createTimeSeriesHeaderAlias(i, h);
        }

        columnCount = colNames.length;
    }
}
