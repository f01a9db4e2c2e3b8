/*
 * Reads a gridded text file of forecast fields and passes its grids, one per parameter and time,
 * to a time-series content handler. parse stores the handler and file name, wraps the line reader
 * in a fixed-width reader and calls read. read first notes whether the composed PRECIPITATION or
 * WIND_SPEED parameters are among the wanted headers. readFileHeader then takes the forecast time
 * and grid size from the file header and skips past the HSURF grid. After that, parseFile walks
 * the remaining blocks, each a header line followed by cell values, merges consecutive blocks into
 * a sum or a wind speed when a composed parameter is wanted, and flips grids stored south-first
 * before handing them over.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.NonGeoReferencedGridGeometry;
import nl.ixvodex.util.io.FixedWidthReader;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

/**
 * Per-file state (reader, handler, grid size, forecast time) lives in fields that parse sets and
 * the private methods read. setTimeSeriesHeaders must be called before parse, because read
 * iterates the wanted headers.
 */
public class SmaTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer {
    private static final Logger log = Logger.getLogger(SmaTimeSeriesParser.class);
    /**
     * Sentinel returned by parseDate for an unparseable date; every caller compares against it and
     * throws.
     */
    private static final long TIME_UNDEFINED = Long.MIN_VALUE;
    public static final String readerType = "SMA";
    /**
     * Cell width used when a block's format field cannot be read.
     */
    public static final int defaultDataColumnWidth = 8;
    private static final String PRECIPITATION = "PRECIPITATION";
    /**
     * When PRECIPITATION is wanted, a RAIN_GSP block is summed with blocks of the other three
     * names, which must follow it in this order.
     */
    private static String[] precipitationParameters = new String[]{"RAIN_GSP", "RAIN_CON", "SNOW_GSP", "SNOW_CON"};
    private static final String WIND_SPEED = "WIND_SPEED";
    /**
     * When WIND_SPEED is wanted, a U_10M block must be followed directly by a V_10M block, and the
     * two are combined into a speed.
     */
    private static String[] windSpeedParameters = new String[]{"U_10M", "V_10M"};

    /**
     * NW keeps cell order as read; SW makes parseFile reverse the row order of every grid it
     * emits.
     */
    private String gridStartPoint = "NW"; //default: Northwest
    private String virtualFileName = null;
    /**
     * Applied to the first four tokens of header lines, such as 2010 03 15 06; each parse call
     * resets its time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH");
    // default missing-value of the external data:
    private float externMissingValue = -999f;
    /**
     * Cells equal to externMissingValue are replaced by this, so a -999 in the file becomes NaN.
     */
    private float missingValue = Float.NaN;
    private long externalForecastTime = 0;
    private int gridCols = 0;
    private int gridRows = 0;

    private FixedWidthReader reader = null;
    private TimeSeriesContentHandler contentHandler;
    private TimeSeriesHeader[] wantedHeaders = null;


    public SmaTimeSeriesParser(final String gridStartPoint) {
        if (gridStartPoint == null) {
            throw new IllegalArgumentException("gridStartPoint == null");
        }
        // Only these two corners are accepted, ignoring case, so a bad value fails at construction
        // rather than during parsing.
        if (!gridStartPoint.equalsIgnoreCase("NW") && !gridStartPoint.equalsIgnoreCase("SW")) {
            throw new IllegalArgumentException("gridStartPoint must be NW or SW. Only flipping from SW supported !");
        }
        this.gridStartPoint = gridStartPoint;
    }

    @Override
    public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
        wantedHeaders = timeSeriesHeaders;
    }

    @Override
    public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        this.virtualFileName = virtualFileName;

        // parse date/time-values in the default time zone of the content handler
        dateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());
        // The fixed-width wrapper is needed because data blocks are cut into cells of a width
        // given in each block header.
        this.reader = new FixedWidthReader(reader);
        read();
    }

    public void read() throws IOException {
        // start the parsing
        boolean windSpeedComputedWanted = false;
        boolean precipitationComputedWanted = false;
        String parameter;
        for (int i = 0; i < wantedHeaders.length; i++) {
            parameter = wantedHeaders[i].getParameterId();
            if (parameter.equalsIgnoreCase(WIND_SPEED)) {
                windSpeedComputedWanted = true;
            }
            if (parameter.equalsIgnoreCase(PRECIPITATION)) {
                precipitationComputedWanted = true;
            }
        }
        // Data blocks are read only when the header and HSURF grid were read completely.
        // IOExceptions from parseFile are logged here, while those from readFileHeader reach the
        // caller, and grids already applied to the handler stay applied.
        if (readFileHeader()) {
            try {
                if (!parseFile(precipitationComputedWanted, windSpeedComputedWanted)) {
                    log.warn("TimeSeriesImport.Warn: File " + virtualFileName + " has unknown format.");
                }
            } catch (IOException ex) {
                log.warn("TimeSeriesImport.Warn: " + ExceptionUtils.getMessage(ex), ex);
            }
        }
    }

    /**
     * Reads the file-header and the data from the HSURF-grid-block.
     */
    private boolean readFileHeader() throws IOException {
        boolean done = true;
        // read the header
        boolean isGridDef = false;
        String line;
        String strTime;
        String[] parts;
        int lineNr = 0;
        while ((line = reader.readLine()) != null) {
            lineNr++;
            switch (lineNr) {
                case 2:
                    // The first four tokens form the forecast date; a text that does not match the
                    // pattern aborts with an IOException.
                    parts = TextUtils.split(line.trim(), ' ');
                    strTime = mergeStrings(4, parts);
                    externalForecastTime = parseDate(strTime);
                    if (externalForecastTime == TIME_UNDEFINED) {
                        throw new IOException("Reading forecast time: date/time format in the following line is invalid:" + line);
                    }
                    break;
                case 3:
                    parts = TextUtils.split(line, ' ');
                    // Only the first token of the line counts; a non-numeric token yields the
                    // MIN_VALUE sentinel and makes the header read return false.
                    gridCols = parseIntValue(parts[0]);
                    if (gridCols == Integer.MIN_VALUE) {
                        done = false;
                        log.error("Cannot get number of grid-columns from the following line:" + line);
                    }
                    break;
                case 4:
                    parts = TextUtils.split(line, ' ');
                    gridRows = parseIntValue(parts[0]);
                    if (gridRows == Integer.MIN_VALUE) {
                        done = false;
                        log.error("Cannot get number of grid-lines from the following line:" + line);
                    }
                    break;
                default:
                    if (line.indexOf("HSURF") > 0) {
                        isGridDef = true;
                    }
            }
            if (isGridDef || !done) {
                break;
            }
        }
        // Width 0 makes readGridData split on blanks; the HSURF values are read only to move past
        // them and are then discarded.
        if (isGridDef && done) {
            // read grid-data
            float[] gridData = readGridData(0, gridCols * gridRows);
            if (gridData == null) {
                done = false;
            }
        }
        return done;
    }

    /**
     * Reads the file and passes every (parameter,time)-block to the contentHandler.
     *
     * @throws IOException
     */
    private boolean parseFile(final boolean precipitationComputedWanted, final boolean windSpeedComputedWanted) throws IOException {
        boolean done = true;
        boolean finished = false;
        String line;
        String parameterId;
        String strTime;
        long time;
        String[] parts;
        // Each pass reads one block header and its grid, plus the following blocks for a composed
        // parameter; end of input ends the loop.
        while (!finished) {
            line = reader.readLine();
            if (line != null) {
                parts = TextUtils.split(line.trim(), ' ');
                // Tokens 0 to 3 hold the date, token 5 the parameter and token 14 the format
                // field, so fewer than 15 tokens abort the file.
                if (parts.length < 15) {
                    throw new IOException("Header line must contain at least 15 values, however found " + parts.length);
                }
                strTime = mergeStrings(4, parts);
                time = parseDate(strTime);
                if (time == TIME_UNDEFINED) {
                    throw new IOException("Date and/or time format in the following line is invalid:" + line);
                }
                parameterId = parts[5];
                int dataColumnWidth = getDataColumnWidth(parts[14]);
                float[] gridData = readGridData(dataColumnWidth, gridCols * gridRows);
                if (gridData == null) {
                    throw new IOException("Error while reading grid values for parameter,time:" + parameterId + ", " + strTime);
                }
                // RAIN_GSP starts a sum over four blocks: cell values 1.0, 0.5, 0.0 and 0.2 give a
                // PRECIPITATION cell of 1.7, and a NaN in any of them makes the sum NaN. If
                // PRECIPITATION is not wanted, the block is emitted under its own name.
                if (parameterId.equalsIgnoreCase(precipitationParameters[0]) && precipitationComputedWanted) {
                    parameterId = PRECIPITATION;
                    float[] gridDataToAdd;
                    for (int i = 1; i < precipitationParameters.length; i++) {
                        gridDataToAdd = readGridForComposedParameter(time, gridData.length, precipitationParameters[i], PRECIPITATION);
                        addValues(gridData, gridDataToAdd);
                    }
                }
                // U_10M and the following V_10M block become WIND_SPEED; for example, u 3 and v 4
                // give 5.
                if (parameterId.equalsIgnoreCase(windSpeedParameters[0]) && windSpeedComputedWanted) {
                    parameterId = WIND_SPEED;
                    float[] gridDataToAdd = readGridForComposedParameter(time, gridData.length, windSpeedParameters[1], WIND_SPEED);
                    // compute the new windspeed
                    computeWindSpeed(gridData, gridDataToAdd);
                }
                // A new header is made for each block, with only the parameter and forecast time
                // set on it.
                DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
                timeSeriesHeader.setParameterId(parameterId);
                timeSeriesHeader.setForecastTime(externalForecastTime);
                contentHandler.setTimeSeriesHeader(timeSeriesHeader);

                NonGeoReferencedGridGeometry geometry = NonGeoReferencedGridGeometry.create(gridRows, gridCols);
                // Reversal comes after combining, so a composed grid is flipped once.
                if (gridStartPoint.equalsIgnoreCase("SW")) {
                    GridUtils.reverseOrderRows(gridData, geometry);
                }
                contentHandler.setTime(time);
                contentHandler.setGeometry(geometry);
                contentHandler.setCoverageValues(gridData);
                // Hands the header, time, geometry and values set above to the handler as one
                // grid.
                contentHandler.applyCurrentFields();
            } else {
                finished = true;
            }
        }
        return done;
    }

    /**
     * Reads a header-line and the cell-data for one of the parameters RAIN_CON, SNOW_GSP, SNOW_CON, V_10M
     * and checks the read (composed) parameter, time and grid-length of the cell-data.
     *
     * @return the read grid-data
     * @throws IOException
     */
    float[] readGridForComposedParameter(long expectedTime, int expectedLength, String expectedParameterId, String type) throws IOException {
        float[] gridData;
        String line;
        String strTime;
        String parId;
        String[] parts;
        line = reader.readLine();
        if (line == null) {
            throw new IOException("Header for parameter " + expectedParameterId + " missing !");
        }
        parts = TextUtils.split(line.trim(), ' ');
        if (parts.length < 15) {
            throw new IOException("Header line must contain at least 15 values, however found " + parts.length);
        }
        strTime = mergeStrings(4, parts);
        long time = parseDate(strTime);
        if (time == TIME_UNDEFINED) {
            throw new IOException("Date and/or time format in the following line is invalid:" + line);
        }
        // read the parameter and the number of columns from the F-factor
        parId = parts[5];
        int dataColumnWidth = getDataColumnWidth(parts[14]);
        gridData = readGridData(dataColumnWidth, gridCols * gridRows);
        if (gridData == null) {
            throw new IOException("Error while reading grid values for parameter,time:" + parId + ", " + strTime);
        }
        // These checks run after the grid is read, so the reader has already moved past a
        // mismatched block.
        if (!expectedParameterId.equalsIgnoreCase(parId)) {
            throw new IOException("Reading grids for " + type + ": expected parameter " + expectedParameterId +
                    ", found " + parId + ". Line: " + line);
        }
        if (expectedTime != time) {
            throw new IOException("Reading grids for " + type + ", parameter " + parId +
                    ": expected time " + dateFormat.format(new Date(expectedTime)) +
                    ", found " + dateFormat.format(new Date(time)));
        }
        if (expectedLength != gridData.length) {
            throw new IOException("Reading grids for " + type + ": expected grid length " + expectedLength +
                    ", found " + gridData.length + ". Line: " + line);
        }
        return gridData;
    }

    /**
     * Reads the column-width-factor from a format field like F10. of the parameter-line.
     * The number between 'F' and '.' is used as the column-width-factor; if it cannot be read,
     * the default column width is returned.
     *
     * @return the column-width-factor
     */
    private int getDataColumnWidth(final String buffer) {
        boolean done = false;
        int columnWidth = defaultDataColumnWidth;
        int pos1, pos2;
        // TODO: define reg.expression for a content like this: F10.
        pos1 = buffer.indexOf('F');
        // The 'F' must come after the first character, and the first '.' must follow it. For
        // example, 5F10.3 gives pos1 1, pos2 4 and width 10, while F10.3 falls back to the
        // default.
        if (pos1 > 0) {
            pos2 = buffer.indexOf('.');
            if (pos2 > pos1) {
                columnWidth = parseIntValue(buffer.substring(pos1 + 1, pos2));
                if (columnWidth != Integer.MIN_VALUE) {
                    done = true;
                }
            }
        }
        if (!done) {
            columnWidth = defaultDataColumnWidth;
            log.error("Grid header line contains invalid data format:" + buffer + ".  The default column width (" + defaultDataColumnWidth + ") will be used.");
        }
        return columnWidth;
    }

    /**
     * Reads values until gridSize cells are filled. A positive width cuts each line into fixed
     * cells; 0 splits it on blanks. Returns null after a warning when an unparseable cell or the
     * end of input comes first. Tokens after the last needed cell on the same line are dropped, so
     * the next block must start on a new line.
     */
    private float[] readGridData(final int dataColumnWidth, final int gridSize) throws IOException {
        float[] data;
        boolean stop = false;
        String line;
        float value;
        String[] parts;
        int cellCount = 0;

        data = new float[gridSize];
        while ((line = reader.readLine()) != null) {
            if (dataColumnWidth > 0) {
                parts = TextUtils.split(line, dataColumnWidth);
            } else {
                parts = TextUtils.split(line, ' ');
            }
            for (int i = 0; i < parts.length; i++) {
                value = parseFloatValue(parts[i]);
                // NEGATIVE_INFINITY is parseFloatValue's marker for an empty or unparseable cell.
                if (value == Float.NEGATIVE_INFINITY) {
                    log.warn("TimeSeriesImport.Warn: Invalid value-format in the line: " + line + "  . Is the data format valid ?");
                    stop = true;
                    break;
                } else {
                    data[cellCount] = value;
                    cellCount++;
                    if (cellCount >= gridSize) {
                        stop = true;
                        break;
                    }
                }
            }
            if (stop) {
                break;
            }
        }
        if (cellCount != gridSize) {
            data = null;
            log.warn("TimeSeriesImport.Warn: The number of read cell-values (" + cellCount + ") " +
                    "does not correspond with the grid-size (" + gridSize + ')' + ". Stop reading the file !");
        }
        return data;
    }

    /**
     * Adds the values of 'arrayToAdd' to 'array'.
     */
    private void addValues(float[] array, final float[] arrayToAdd) {
        // arrayToAdd must be at least as long as array; readGridForComposedParameter checks the
        // lengths beforehand.
        for (int i = 0; i < array.length; i++) {
            array[i] += arrayToAdd[i];
        }
    }

    /**
     * Computes the windspeed: for each value <I> wspd(i) = sqrt(u(i)*u(i) + v(i)*v(i))
     * where wspd(i) and u(i) correspond with array1(i).
     */
    private void computeWindSpeed(float[] array1, float[] array2) {
        for (int i = 0; i < array1.length; i++) {
            array1[i] = (float) Math.sqrt(array1[i] * array1[i] + array2[i] * array2[i]);
        }
    }

    /**
     * Concatenates the first 'num' elemnts of the array 'parts' using one blank.
     *
     * @return the result
     */
    private String mergeStrings(int num, final String[] parts) {
        // The result starts with a blank: parts 2010, 03, 15 and 06 give " 2010 03 15 06". With
        // fewer than num parts, all of them are merged.
        String result = "";
        num = Math.min(num, parts.length);
        for (int i = 0; i < num; i++) {
            result = result + ' ' + parts[i];
        }
        return result;
    }

    /**
     * Returns epoch milliseconds, or TIME_UNDEFINED after logging when the text does not match the
     * pattern.
     */
    private long parseDate(final String timeText) {
        long date;
        try {
            date = dateFormat.parse(timeText).getTime();
        } catch (ParseException ex) {
            date = TIME_UNDEFINED;
            log.error("The date format is not correct: " + timeText, ex);
        }
        return date;
    }

    /**
     * Returns NEGATIVE_INFINITY for null, empty or non-numeric text, and maps the external missing
     * value to missingValue.
     */
    private float parseFloatValue(final String valueText) {
        float value = Float.NEGATIVE_INFINITY;
        if (valueText != null && valueText.length() > 0) {
            try {
                value = TextUtils.parseFloat(valueText);
                if (value == externMissingValue) {
                    value = missingValue;
                }
            } catch (NumberFormatException ex) {
                value = Float.NEGATIVE_INFINITY;
            }
        }
        return value;
    }

    /**
     * Returns Integer.MIN_VALUE for null, empty or non-numeric text, which callers treat as
     * failure.
     */
    private int parseIntValue(final String valueText) {
        int value = Integer.MIN_VALUE;
        if (valueText != null && valueText.length() > 0) {
            try {
                value = Integer.parseInt(valueText);
            } catch (NumberFormatException ex) {
                value = Integer.MIN_VALUE;
            }
        }
        return value;
    }
}
