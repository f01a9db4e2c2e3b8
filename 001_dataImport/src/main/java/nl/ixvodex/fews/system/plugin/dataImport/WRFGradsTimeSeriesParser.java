/*
 * Reads a space-delimited table whose first line names parameter columns as name(unit) after three
 * leading columns. Each later row holds a time token, x, y and one value per parameter, and the
 * values are placed into cells of the handler's overruling geometry. Rows are buffered in one
 * array per parameter until the forecast time or valid time changes. Then every accepted
 * parameter's array is written as coverage values and the buffers are replaced. Headers, last-seen
 * times and buffers are shared by the helpers and reset by init at the start of each parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class WRFGradsTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = Logger.getLogger(WRFGradsTimeSeriesParser.class);

    /**
     * The time token, x and y columns.
     */
    private final int nonParameterColumnCount = 3;

    /**
     * Points for the nearest-cell lookup are created in this datum.
     */
    private final GeoDatum geoDatum = GeoDatum.WGS_1984;

    private LineReader reader;
    private TimeSeriesContentHandler contentHandler;

    private Geometry grid;
    private int columnCount;
    private FastDateFormat fastDateFormat;
    private float[][] gridData;
    /**
     * Long.MIN_VALUE means no data row has been stored yet.
     */
    private long lastUsedForecastTime;
    private long lastUsedTime;

    private DefaultTimeSeriesHeader[] headers;

    private void init() {
        reader = null;
        contentHandler = null;
        grid = null;
        columnCount = 0;
        fastDateFormat = null;
        gridData = null;
        lastUsedForecastTime = Long.MIN_VALUE;
        lastUsedTime = Long.MIN_VALUE;
        headers = null;
    }

    public void parse(final LineReader reader, final String virtualFileName,
                      final TimeSeriesContentHandler contentHandler) throws IOException {
        init();
        this.contentHandler = contentHandler;
        this.reader = reader;
        this.fastDateFormat = FastDateFormat.getInstance("yyyyMMddHH", this.contentHandler.getDefaultTimeZone(), Locale.US, null);

        parseHeader(this.reader.readLine());
        DefaultTimeSeriesHeader firstAvailableHeader = null;
        // The first non-rejected header is used only to ask the handler for the grid geometry.
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] != null) {
                firstAvailableHeader = headers[i];
                break;
            }
        }

        this.contentHandler.setTimeSeriesHeader(firstAvailableHeader);
        grid = this.contentHandler.getOverrulingGeometry();
        if (grid == null) {
            log.error("locationId not defined as a grid");
            return;
        }

        // One row per parameter column and one cell per grid point. For example, 5 columns on a
        // 100-point grid gives a 2 by 100 array.
        gridData = new float[columnCount - nonParameterColumnCount][grid.size()];
        // 99999 in the data is registered with the handler as a missing value.
        this.contentHandler.addMissingValue(99999.0f);
        this.contentHandler.setGeometry(grid);

        final char delimiter = ' ';
        String line;
        while ((line = this.reader.readLine()) != null) {
            String[] buffer = new String[TextUtils.countSections(line, delimiter, delimiter, '\0', true)];

            TextUtils.split(line, delimiter, true, buffer);
            // The token is split at "Z": the part before it is the forecast time in yyyyMMddHH,
            // and the part after it is the lead in hours.
            final String[] timeInfo = buffer[0].split("Z");
            if (timeInfo.length < 1) {
                log.error("Cannot parse forecast time " + buffer[0]);
            }
            final long forecastTime = getForecastTime(timeInfo[0]);
            final long time = getTime(forecastTime, TextUtils.parseInt(timeInfo[1]));

            // A date that cannot be parsed ends the whole parse, and the step still buffered is
            // not written.
            if (forecastTime == Long.MIN_VALUE || time == Long.MIN_VALUE)
                return;

            // Flushes the previous step before this row is stored, so each write covers one
            // forecast and valid time pair. The Long.MIN_VALUE checks skip the flush on the first
            // row.
            if ((lastUsedForecastTime != forecastTime && lastUsedForecastTime != Long.MIN_VALUE) || (lastUsedTime != time && lastUsedTime != Long.MIN_VALUE))
                writeGridTimestep();

            // Runs after the flush, so the step just written keeps its old forecast time.
            if (lastUsedForecastTime != forecastTime)
                updateHeadersWithForecastTime(forecastTime);

            if (!parseRow(buffer)) {
                return;
            }

            lastUsedForecastTime = forecastTime;
            lastUsedTime = time;
        }

        // Writes the last buffered timestep, if a data row was read.
        if (lastUsedTime != Long.MIN_VALUE)
            writeGridTimestep();

    }

    private void updateHeadersWithForecastTime(long forecastTime) {
        for (int i = 0; i < columnCount - nonParameterColumnCount; i++)
            if (headers[i] != null)
                headers[i].setForecastTime(forecastTime);
    }

    /**
     * Example: lead 6 adds 6 × 3,600,000 = 21,600,000 ms. A missing forecast time stays
     * Long.MIN_VALUE.
     */
    private static long getTime(long time, int offsetInHours) {
        if (time == Long.MIN_VALUE) return Long.MIN_VALUE;

        return time + offsetInHours * 60 * 60 * 1000;
    }

    /**
     * Returns Long.MIN_VALUE on failure, which parse treats as the signal to stop.
     */
    private long getForecastTime(String timeString) {
        long time = Long.MIN_VALUE;
        try {
            time = fastDateFormat.parseToMillis(timeString);
        } catch (ParseException e) {
            log.error("Cannot parse dateTime " + timeString);
        }
        return time;
    }

    /**
     * Example: column "T2(K)" gives parameter "T2" and unit "K", with the closing parenthesis
     * removed. Rejected headers are stored as null so that positions stay aligned with the data
     * columns.
     */
    private void parseHeader(String line) {
        if (line == null) return;

        String[] columns = line.split(" ");
        columnCount = columns.length;
        headers = new DefaultTimeSeriesHeader[columnCount - nonParameterColumnCount];

        for (int i = 0; i < columnCount - nonParameterColumnCount; i++) {
            final String[] paramUnit = columns[i + nonParameterColumnCount].split("\\(");
            final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
            timeSeriesHeader.setParameterId(paramUnit[0]);
            timeSeriesHeader.setUnit(paramUnit[1].substring(0, paramUnit[1].length() - 1));
            contentHandler.setTimeSeriesHeader(timeSeriesHeader);

            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                headers[i] = null;
            else
                headers[i] = timeSeriesHeader;
        }
    }

    /**
     * Every parameter value in the row goes to the one cell closest to (x, y), so a later row that
     * maps to the same cell overwrites it. An index outside the grid, the buffers or the row
     * raises IOException.
     */
    private boolean parseRow(String[] buffer) throws IOException {
        for (int i = 0; i < columnCount - nonParameterColumnCount; i++) {
            final EditableGeoPoint point = geoDatum.getGeoPointFactory().create();

            point.setXYZ(TextUtils.parseDouble(buffer[1]), TextUtils.parseDouble(buffer[2]), 0);

            int index = grid.indexOfClosestPoint(point);

            if (index >= gridData[0].length || i >= gridData.length || i + nonParameterColumnCount >= buffer.length)
                throw new IOException("index is not within grid boundries");

            float cellValue = TextUtils.parseFloat(buffer[i + nonParameterColumnCount]);

            try {
                gridData[i][index] = cellValue;
            } catch (Exception e) {
                log.error("index is not within grid boundries");
                grid.indexOfClosestPoint(point);
            }
        }
        return true;
    }

    /**
     * Writes each non-rejected parameter at lastUsedTime. Fresh arrays follow, so arrays already
     * handed over are not written again. Cells that no later row touches stay 0.
     */
    private void writeGridTimestep() {
        for (int i = 0; i < columnCount - nonParameterColumnCount; i++) {
            if (headers[i] != null) {
                contentHandler.setTimeSeriesHeader(headers[i]);
                contentHandler.setTime(lastUsedTime);
                contentHandler.setCoverageValues(gridData[i]);
                contentHandler.applyCurrentFields();
            }
        }

        gridData = new float[columnCount - nonParameterColumnCount][grid.size()];
    }

}
