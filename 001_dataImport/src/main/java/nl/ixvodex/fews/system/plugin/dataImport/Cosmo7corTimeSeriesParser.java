/*
 * Imports one pipe-separated COSMO7_COR text file as grids of values, one grid per valid time, for
 * a single parameter at the fixed location COSMO7_COR. parseHeader reads the column-name line
 * first and stores the column positions, then reads the MODEL RUNTIME line that gives the forecast
 * time. parseData then reads each data line into a NaN-filled array for that line's valid time,
 * with the 1-based POINT INDEX as the slot. After the last line every array has its rows reversed
 * and is passed to the content handler with the configured grid geometry. Column indexes, the
 * header, the parameter id and the buffers are instance state shared by these steps.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class Cosmo7corTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(Cosmo7corTimeSeriesParser.class);
    private static final String DATA_PROCESSING_FIELD_NAME = "DATA PROCESSING";
    private static final String VALID_TIME_FIELD_NAME = "VALID_TIME";
    private static final String PARAM_FIELD_NAME = "PARAM";
    private static final String VALUE_FIELD_NAME = "VALUE";
    private static final String POINT_INDEX_FIELD_NAME = "POINT INDEX";
    private static final String MODEL_RUNTIME_QUALIFIER = "MODEL RUNTIME:";
    private static final String MISSING_VALUE = "nil";
    private static final String FORECAST_DATE_FORMAT_PATTERN = "yyyyMMddHH";
    private static final String CELL_DATE_FORMAT_PATTERN = "yyMMddHH";
    /**
     * Set on each parse call and read by every later step, so one instance must not parse two
     * files at once.
     */
    private LineReader reader;
    private TimeSeriesContentHandler contentHandler;
    /**
     * Two-digit-year pattern for the valid-time column; parse sets its time zone and leniency
     * before each file.
     */
    private DateFormat cellDateFormat = new SimpleDateFormat(CELL_DATE_FORMAT_PATTERN);
    private DateFormat forecastDateFormat = new SimpleDateFormat(FORECAST_DATE_FORMAT_PATTERN);
    private DefaultTimeSeriesHeader tsHeader;
    private int validTimeIndex;
    private int paramIndex;
    private int valueIndex;
    private int cellNumberIndex;
    private int dataProcessingIndex;
    private String parameterId;
    /**
     * One array per valid time, created on first use and filled from every line with that time;
     * nothing is sent to the handler until all lines are read.
     */
    private HashMap<Date, float[]> gridBufferMap = new HashMap<Date, float[]>();
    private static enum DataProcessingType { dmo, met }

    private static final String EXTERNAL_LOCATION_ID = "COSMO7_COR";

    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.reader.setCommentLinePrefix('#');
        this.contentHandler = contentHandler;
        this.cellDateFormat.setTimeZone(contentHandler.getDefaultTimeZone());
        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
        // rolling them into the next year.
        this.cellDateFormat.setLenient(false);
        this.forecastDateFormat.setTimeZone(contentHandler.getDefaultTimeZone());
        this.forecastDateFormat.setLenient(false);
        try {
            read();
        } finally {
            // Cleared even when reading fails, so grids from one file never leak into the next
            // parse on the same instance.
            gridBufferMap.clear();
        }
    }

    private void read() throws Exception {
        // The header has to be read first because it sets the column indexes, the forecast time
        // and tsHeader that every data line relies on.
        if (!parseHeader()) {
            throw new Exception("Cannot parse COSMO7_corrected time series data: the file header lacks a required field or the model runtime.");
        }
        parseData();
    }

    private void parseData() throws Exception {

        String[] elem;
        while (true) {
            elem = this.reader.readLine('|');

            // A null line marks end of input; a line that yields no fields also ends the loop
            // rather than being skipped.
            if (elem == null || elem.length == 0) {
                break;
            }

            if (elem.length == 0) {
                continue;
            }

            TextUtils.trimElements(elem);

            float value;
            int index;
            Date cellDate;
            // Overwritten by the parsed POINT INDEX; a line only gets this far with a number that
            // parsed.
            int cellNumber = 1; // default value: first cellNumber has a value of 1.
            // Column delimiter of the file is the pipe symbol |

            try {

                String dataProcessingString = elem[dataProcessingIndex];
                if (dataProcessingString == null || dataProcessingString.length() == 0 ) {
                    log.warn("Missing data processing field");
                }
                // An unknown or missing processing type only produces a warning, and the line's
                // value is still stored.
                DataProcessingType dataProcessingType = null;
                try {
                    dataProcessingType = DataProcessingType.valueOf(elem[dataProcessingIndex]);
                } catch (IllegalArgumentException e) {
                    log.warn("Unknown data processing type: " + dataProcessingString + ". Expected one of: " + TextUtils.join(DataProcessingType.values(), ','));
                }

                //get parameterId & parameterId validation
                processParameterId(elem[paramIndex]);

                //date check
                String cellDateString = elem[validTimeIndex];
                // A missing or badly formatted valid time throws a plain Exception, which the
                // IndexOutOfBoundsException handler below does not catch, so the whole import
                // stops.
                if (cellDateString == null || cellDateString.length() == 0 ) {
                    throw new Exception("Missing valid time field");
                }
                try {
                    cellDate = cellDateFormat.parse(cellDateString);
                } catch (ParseException e) {
                    throw new Exception("Cannot parse COSMO7_corrected time series data: A date field has an unexpected format:" + cellDateString + "(expected format: " + CELL_DATE_FORMAT_PATTERN + ").");
                }

                String cellNumberString = elem[cellNumberIndex];
                if (cellNumberString == null || cellNumberString.length() == 0 ) {
                    throw new Exception("Missing valid cell number");
                }
                try {
                    cellNumber = Integer.parseInt(cellNumberString);
                } catch (NumberFormatException e) {
                    throw new Exception("Cannot parse integer cell number: " + cellNumberString);
                }

                // An empty field, the literal nil, or text that is not a number all leave NaN, and
                // NaN is still written into the cell.
                value = Float.NaN;
                String valueString = elem[valueIndex];
                if (valueString == null || valueString.length() == 0) {
                    log.warn("Missing valid value field");
                } else {
                    try {
                        if (!MISSING_VALUE.equals(valueString)) {
                            value = TextUtils.parseFloat(valueString);
                        }
                    } catch (NumberFormatException e) {
                        log.warn("Cannot parse floating point data value: " + valueString);
                    }
                }

            } catch (IndexOutOfBoundsException e) {
                // Only lines with too few columns are skipped here, for example a line of three
                // fields when VALUE is column 4; every other error in the block ends the parse.
                log.warn("Skipping line (nr. " + this.reader.getLineNumber() + ") with incorrect number of fields: " + TextUtils.join(elem, ','));
                continue;
            }

            // POINT INDEX 1 goes to slot 0, so a 100-cell grid accepts indexes 1 to 100.
            index = cellNumber - 1; //index starts from 0

            //datagrid value
            float[] gridBuffer = getGridBuffer(cellDate);

            // With a 100-cell grid, index 101 gives 100 + 1 > 100 and the import fails.
            if (index + 1 > gridBuffer.length) {
                throw new Exception("Number of grid cells in the file is more than defined in the grid definition (" + gridBuffer.length + ')');
            }

            gridBuffer[index] = value;
        }
        // Times come out in HashMap order, not sorted by time; each time becomes one coverage with
        // its own setTime and applyCurrentFields.
        for (Date time : gridBufferMap.keySet()) {
            Geometry gridGeometry = getGridGeometry();
            float[] fs = gridBufferMap.get(time);
            // The array is reordered in place, one row at a time, for the handler's grid geometry.
            GridUtils.reverseOrderRows(fs, gridGeometry);

            this.contentHandler.setTime(time.getTime());
            this.contentHandler.setGeometry(gridGeometry);
            this.contentHandler.setCoverageValues(fs);
            this.contentHandler.applyCurrentFields();
        }
    }

    /**
     * Returns the existing array for a valid time, or creates one the size of the configured grid,
     * all NaN, so cells that no line mentions stay missing.
     */
    private float[] getGridBuffer(Date cellDate) {
        if (gridBufferMap.containsKey(cellDate)) {
            return gridBufferMap.get(cellDate);
        }
        int cellCount = getGridGeometry().size();
        float[] buffer = new float[cellCount];
        Arrays.fill(buffer, Float.NaN);

        gridBufferMap.put(cellDate, buffer);
        return buffer;
    }

    /**
     * Used both when sizing a new buffer and when sending each grid; it throws when no grid is
     * configured for COSMO7_COR.
     */
    private Geometry getGridGeometry() {
        // get grid geometry from content handler
        Geometry gridGeometry = contentHandler.getOverrulingGeometry();
        if (gridGeometry == null) {
            throw new IllegalArgumentException("ContentHandler.getDefaultGeometry == null. Configuration must specify grid for location with external id:" + EXTERNAL_LOCATION_ID);
        }
        return gridGeometry;
    }

    /**
     * Returns false rather than throwing, and read turns that into one exception; it resets
     * parameterId so the first data line sets the header again.
     */
    private boolean parseHeader() throws IOException {
        this.tsHeader = new DefaultTimeSeriesHeader();
        this.tsHeader.setLocationId(EXTERNAL_LOCATION_ID);
        parameterId = null;

        String[] elem = reader.readLine('|');
        TextUtils.trimElements(elem);
        boolean hasValidTimeField = false;
        boolean hasParamField = false;
        boolean hasValueField = false;
        boolean hasPointIndexField = false;
        boolean hasDataProcessingField = false;
        // Column names match without regard to case and may appear in any order; other columns are
        // ignored.
        for (int i = 0; i < elem.length; i++) {
            String fieldName = elem[i];
            if ( fieldName.equalsIgnoreCase(VALID_TIME_FIELD_NAME)) {
                validTimeIndex = i;
                hasValidTimeField = true;
            } else if ( fieldName.equalsIgnoreCase(PARAM_FIELD_NAME)) {
                paramIndex = i;
                hasParamField = true;
            } else if ( fieldName.equalsIgnoreCase(VALUE_FIELD_NAME)) {
                valueIndex = i;
                hasValueField = true;
            } else if ( fieldName.equalsIgnoreCase(POINT_INDEX_FIELD_NAME)) {
                cellNumberIndex = i;
                hasPointIndexField = true;
            } else if ( fieldName.equalsIgnoreCase(DATA_PROCESSING_FIELD_NAME)) {
                dataProcessingIndex = i;
                hasDataProcessingField = true;
            }
        }
        // DATA PROCESSING is not required; a file without it can still pass this check.
        if (!hasValidTimeField || !hasParamField || !hasValueField || !hasPointIndexField  ) {
            log.error("Missing required parameter(s) in the file header: "
                            + ((!hasDataProcessingField)? DATA_PROCESSING_FIELD_NAME : "") + ' '
                            + ((!hasValidTimeField)? VALID_TIME_FIELD_NAME : "") + ' '
                            + ((!hasParamField)? PARAM_FIELD_NAME : "") + ' '
                            + ((!hasPointIndexField)? POINT_INDEX_FIELD_NAME : "") + ' '
                            + ((!hasValueField)? VALUE_FIELD_NAME : "")
            );
            return false;
        }
        // The line after the column names must start with MODEL RUNTIME:, case ignored.
        final String line = this.reader.readLine();
        if ( line == null || !TextUtils.startsWithIgnoreCase(line, MODEL_RUNTIME_QUALIFIER)) {
            log.error("Missing required external forecast time in the file header.");
            return false;
        }
        // The trimmed text after the prefix must match yyyyMMddHH exactly, and it becomes the
        // forecast time of the single header.
        final String ftString = line.substring(MODEL_RUNTIME_QUALIFIER.length()).trim();
        try {
            final Date forecastTime = forecastDateFormat.parse(ftString);
            this.tsHeader.setForecastTime(forecastTime.getTime());
        } catch (ParseException e) {
            log.error("Cannot parse the forecast time from the file header: " + line, e);
            return false;
        }

        return true;
    }

    /**
     * The first id seen sets the header and announces it to the handler once; any later line with
     * a different id ends the import, because the file must hold a single parameter.
     */
    private void processParameterId(String aParameterId) throws Exception {
        if (aParameterId == null || aParameterId.length() == 0 ) {
            throw new Exception("Missing parameterId");
        }
        if (parameterId == null) {
            parameterId = aParameterId;
            this.tsHeader.setParameterId(parameterId);
            this.contentHandler.setNewTimeSeriesHeader(this.tsHeader);
        } else {
            if (!parameterId.equals(aParameterId)){
                throw new Exception("ParameterId is inconsistent with previously read parameter id (expected: "+parameterId+" actual: "+aParameterId);
            }
        }
    }

}
