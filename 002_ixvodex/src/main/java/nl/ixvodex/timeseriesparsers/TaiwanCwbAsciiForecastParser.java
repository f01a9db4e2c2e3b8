package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * TaiwanCwbAsciiForecast files are ASCII grid files. The grid geometry is taken from grids.xml
 * (the overruling geometry of the content handler).
 * A file starts with a line showing the starting time of the forecast, then follows a repetition of:
 * 0. Line showing the forecast time in hours
 * 1. Grid values, one row per line
 */
public class TaiwanCwbAsciiForecastParser implements TextParser<TimeSeriesContentHandler>, FileFilter {
    /**
     * Matched literally against the start of each block's time line.
     */
    private static final String FORECASET_TIME_STR = "The forecaset time is";

    private float[] buffer = null;
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(LineReader reader, String sourceName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        this.reader = reader;

        //read the first line containing the start time of data
        String line = this.reader.readLine();
        if (line == null)
            throw new IOException(sourceName + " is empty");
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        // The first line holds the start time as yyMMddHH in GMT.
        header.setForecastTime(TimeZoneUtils.GMT, "yyMMddHH", line.trim());
        long startTime = header.getForecastTime();
        long referenceTime = Long.MIN_VALUE;

        while ((line = this.reader.readLine()) != null) {
            int hours = readHours(line);
            // The reference time comes from the first block only. With a start of 12:00 and a
            // first block at 6 hours, the reference is 06:00; a block at 24 hours is then stamped
            // 06:00 + 24 h. The first block therefore always gets the start time.
            if (referenceTime == Long.MIN_VALUE) {
                referenceTime = startTime - hours * 3600000L;
                header.setForecastTime(referenceTime);
            }
            contentHandler.setTimeSeriesHeader(header);
            readGrid();

            RegularGridGeometry grid = RegularGridGeometry.create(GeoDatum.WGS_1984,
                    GeoDatum.WGS_1984.createXYZ(0, 0, 0), 1, 1, 100, 100);

            //add time and values if not filtered
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
            contentHandler.setTime(referenceTime + hours * 3600000L);
            contentHandler.setGeometry(grid);
            contentHandler.setCoverageValues(buffer);
            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Fill, or refill if needed, the buffer with values from the file. This method assumes that the reader is located
     * at the line to start parsing grid values.
     */
    private void readGrid() throws IOException {
        // Ensure the buffer is of correct size
        Geometry geometry = contentHandler.getOverrulingGeometry();
        if (geometry == null) throw new IOException("Grid geometry for CwbAsciiForecast not found (add to grids.xml)");
        // The buffer is reused between blocks while the geometry size is unchanged.
        if (buffer == null || buffer.length != geometry.size())
            buffer = new float[geometry.size()];

        // read grid values
        int bufferIndex = 0;
        int rows = geometry.getRows();
        for (int row = 0; row < rows; row++) {
            String[] valuesAtRows = reader.readLine(' ');
            // Each row must have exactly one value per grid column.
            if (valuesAtRows.length != geometry.getCols())
                throw new IOException("Wrong number of  cols " + valuesAtRows.length + " != " + geometry.getCols() + " at line " + reader.getLineNumber());
            try {
                for (int col = 0; col < valuesAtRows.length; col++)
                    buffer[bufferIndex++] = TextUtils.parseFloat(valuesAtRows[col].trim());
            } catch (NumberFormatException e) {
                throw new IOException("None number text at line " + reader.getLineNumber());
            }
        }
    }

    /**
     * Read line containing the time for setting the actual time for the grid values on the following rows.
     *
     * @return the hour read
     */
    private static int readHours(String line) throws IOException {
        assert line != null;
        line = line.trim();
        if (!line.startsWith(FORECASET_TIME_STR))
            throw new IOException("Row that start with '" + FORECASET_TIME_STR + "' expected and not \n" + line);
        String hoursStr = line.substring(FORECASET_TIME_STR.length()).trim();
        if (hoursStr.length() == 0)
            throw new IOException("Hours missing after '" + FORECASET_TIME_STR + "'");
        // A non-integer hour count throws NumberFormatException.
        return Integer.parseInt(hoursStr);
    }

    @Override
    public boolean accept(File file) {
        // Only files with extension txt are accepted, in any letter case.
        return "txt".equalsIgnoreCase(FileUtils.getFileExt(file));
    }
}
