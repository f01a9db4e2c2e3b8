/*
 * Imports sparse run-length-encoded grids for a single time step taken from the global Time
 * attribute. For each wanted header, it finds the matching one-dimensional variable and its
 * pixel_x, pixel_y and pixel_count companion variables. importGridData then expands the runs into
 * a full array sized to the handler's overruling geometry. Cells not covered by any run stay NaN,
 * and the filled array is written as one coverage per variable.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class NetcdfWdss2SparseLatLonGridTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
    private static final Logger log = Logger.getLogger(NetcdfWdss2SparseLatLonGridTimeSeriesParser.class);

    private static final String PIXEL_X_INDEX_VARIABLE_NAME = "pixel_x";
    private static final String PIXEL_Y_INDEX_VARIABLE_NAME = "pixel_y";
    private static final String PIXEL_COUNT_VARIABLE_NAME = "pixel_count";
    private static final String GLOBAL_TIME_ATTRIBUTE_NAME = "Time";
    private static final String GLOBAL_MISSING_DATA_ATTRIBUTE_NAME = "MissingData";

    @Override
    protected void parse(final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        final Attribute globalTimeAttribute = netcdfFile.findGlobalAttributeIgnoreCase(GLOBAL_TIME_ATTRIBUTE_NAME);
        if (globalTimeAttribute == null) {
            log.warn("Invalid netcdf file " + netcdfFile.getLocation() + " contains no global attribute '" + GLOBAL_TIME_ATTRIBUTE_NAME +
                    "'. This file will be skipped.");
            return;
        }
        // Time is in seconds; e.g. an attribute value of 1000 becomes 1,000,000 ms.
        long time = globalTimeAttribute.getNumericValue().longValue() * 1000L; // convert from seconds to millis
        // Only the raw zone offset is subtracted, so daylight saving is not applied; a zone with a
        // raw offset of 3600000 ms moves the time back one hour.
        time -= (long) timeSeriesContentHandler.getDefaultTimeZone().getRawOffset(); // match time zone used by FEWS
        // NaN stays the missing value when the file has no MissingData attribute.
        float missingValue = Float.NaN;
        final Attribute globalMissingDataAttribute = netcdfFile.findGlobalAttributeIgnoreCase(GLOBAL_MISSING_DATA_ATTRIBUTE_NAME);
        if (globalMissingDataAttribute != null) {
            missingValue = globalMissingDataAttribute.getNumericValue().floatValue();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Netcdf file " + netcdfFile.getLocation() + " contains no global attribute '" + GLOBAL_MISSING_DATA_ATTRIBUTE_NAME + "'. " +
                        "NaN will be used as missing value.");
            }
        }
        boolean anyTimeSeriesWanted = false;
        // Iteration is driven by the wanted headers, so variables nobody asked for are never read.
        for(TimeSeriesHeader wantedHeader : wantedHeadersMap.values()) {
            final String externalParameterId = wantedHeader.getParameterId();
            final Variable variable = NetcdfUtils.findVariableByExternalParameterId(netcdfFile, externalParameterId, variableIdentificationMethod);
            if (variable == null) {
                continue;
            }
            if (variable.isCoordinateVariable()) {
                continue;
            }
            // Only one-dimensional variables hold the sparse run values; others are skipped
            // silently.
            if  (variable.getDimensions().size() != 1) {
                continue;
            }
            // The header and then the single time must both be accepted by the handler before any
            // data is read.
            timeSeriesContentHandler.setNewTimeSeriesHeader(wantedHeader);
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                continue;
            }
            timeSeriesContentHandler.setTime(time);
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                continue;
            }
            // Marked as wanted before the companion variables are checked, so a variable skipped
            // below still counts here.
            anyTimeSeriesWanted = true;
            final Variable pixelXIndexVariable = NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable, netcdfFile, PIXEL_X_INDEX_VARIABLE_NAME);
            if (pixelXIndexVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() + " contains no 1D variable called '" + PIXEL_X_INDEX_VARIABLE_NAME +
                        "' with pixel x coordinates for variable '" + variable.getName() + "'. This variable will be skipped.");
                continue;
            }
            final Variable pixelYIndexVariable = NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable, netcdfFile, PIXEL_Y_INDEX_VARIABLE_NAME);
            if (pixelYIndexVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() + " contains no 1D variable called '" + PIXEL_Y_INDEX_VARIABLE_NAME +
                        "' with pixel y coordinates for variable '" + variable.getName() + "'. This variable will be skipped.");
                continue;
            }
            final Variable pixelCountVariable = NetcdfUtils.findVariable1DByDimensionAndVariableNameForVariable(variable, netcdfFile, PIXEL_COUNT_VARIABLE_NAME);
            if (pixelCountVariable == null) {
                log.error("Invalid netcdf file " + netcdfFile.getLocation() + " contains no 1D variable called '" + PIXEL_COUNT_VARIABLE_NAME +
                        "' with pixel counts for variable '" + variable.getName() + "'. This variable will be skipped.");
                continue;
            }
            // A missing configured geometry ends the whole parse, not just this variable, since
            // every variable would need it.
            final Geometry configuredGeometry = timeSeriesContentHandler.getOverrulingGeometry();
            if (configuredGeometry == null) {
                log.error("Config error: no grid geometry defined in grids.xml config file for " + wantedHeader);
                return;
            }
            importGridData(variable, pixelXIndexVariable, pixelYIndexVariable, pixelCountVariable, configuredGeometry,
                    timeSeriesContentHandler, missingValue, netcdfFile);
        }
        if (!anyTimeSeriesWanted && log.isInfoEnabled()) {
            log.info("No wanted variables found.");
        }
    }

    /**
     * Reads all four arrays, checks the total pixel count against the geometry size, expands each
     * run into consecutive cell indices, and passes the dense array to
     * writeGridDataToFewsForSingleTimeStep.
     */
    private static void importGridData(final Variable variable, final Variable pixelXIndexVariable,
                                       final Variable pixelYIndexVariable, final Variable runLengthVariable,
                                       final Geometry geometry, final TimeSeriesContentHandler timeSeriesContentHandler,
                                       final float missingValue, final NetcdfFile netcdfFile) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Started import of variable " + variable.getName());
        }
        final Array valueArray = variable.read();
        final Array xIndexArray = pixelXIndexVariable.read();
        final Array yIndexArray = pixelYIndexVariable.read();
        final Array runLengthArray = runLengthVariable.read();
        // If any of the four arrays is null, the variable is dropped without a log message.
        if (valueArray == null || xIndexArray == null || yIndexArray == null || runLengthArray == null) {
            return;
        }
        final float[] sparseValues = (float[]) valueArray.get1DJavaArray(Float.class); // values corresponding to pixel runs in consecutive rows
        final int[] sparseXIndices = (int[]) xIndexArray.get1DJavaArray(Integer.class); // x indices of first (upper left) pixel of each run of pixels
        final int[] sparseYIndices = (int[]) yIndexArray.get1DJavaArray(Integer.class); // y indices of first (upper left) pixel of each run of pixels
        final int[] runLengths = (int[]) runLengthArray.get1DJavaArray(Integer.class); // lengths (in pixels) of each run
        assert sparseXIndices.length == sparseValues.length;
        assert sparseYIndices.length == sparseValues.length;
        assert runLengths.length == sparseValues.length;

        // Example: runs of lengths 5, 5 and 5 sum to 15, which exceeds a 10-cell geometry, so the
        // whole variable is skipped.
        final int totalPixelCount = IntArrayUtils.sum(runLengths);
        if (totalPixelCount > geometry.size()) {
            log.warn("Total pixel count (" + totalPixelCount + ") for variable '" + variable.getName() +
                    "' is greater than the number of grid cells (" + geometry.size() + ") of the " +
                    "configured grid geometry " + geometry + ". This variable will be skipped.");
            return;
        }
        // create conformal grid values
        final float[] values = new float[geometry.size()];
        // NaN prefill leaves every cell not covered by a run as missing.
        Arrays.fill(values, Float.NaN);
        final int rowCount = geometry.getRows();
        final int columnCount = geometry.getCols();
        for (int runIndex = 0; runIndex < sparseValues.length; runIndex++) {
            final int row = sparseXIndices[runIndex];
            final int column = sparseYIndices[runIndex];  // todo: check whether y axis should be turned upside down
            // Only the start pixel is checked against the grid extent; here the row comes from
            // pixel_x and the column from pixel_y.
            if (row >= 0 && row < rowCount && column >= 0 && column < columnCount) { // skip runs that are not in extent of configured geometry
                final int startCellIndex = geometry.indexOfColRow(column, row); // cell index of first (upper left) pixel of the run
                assert startCellIndex >= 0 && startCellIndex < values.length;
                float value = sparseValues[runIndex];
                // Values below -90000 are made NaN directly, independently of the file's
                // missingValue.
                if (value < -90000f) {
                    value = Float.NaN;
                }
                final int runLength = runLengths[runIndex];
                int cellIndex = startCellIndex;
                // A run fills consecutive cell indices from its start cell onward, following the
                // geometry's index order.
                for (int n = 0; n < runLength; n++) {
                    // Cells already written for this run are kept; e.g. start index 98 with length
                    // 5 in 100 cells writes 98 and 99, then stops.
                    if (cellIndex >= values.length) { // check partly outside of extent
                        log.warn("Run for pixel with coordinates [pixel_x, pixel_y] = [" + row + ", " + column + "] and " +
                                "pixel count " + runLength + " in netcdf file " + netcdfFile.getLocation() + " is partly " +
                                "outside the extent of the configured grid geometry " + geometry + ". " +
                                "This run will be skipped.");
                        break;
                    }
                    values[cellIndex++] = value;
                }
            } else {
                log.warn("Pixel with coordinates [pixel_x, pixel_y] = [" + row + ", " + column + "] in " +
                        "netcdf file " + netcdfFile.getLocation() + " is outside the extent of the configured grid " +
                        "geometry " + geometry + ". This pixel will be skipped.");
            }
        }
        writeGridDataToFewsForSingleTimeStep(variable, values, geometry, timeSeriesContentHandler, missingValue);
        if (log.isDebugEnabled()) {
            log.debug("Import of variable " + variable.getName() + " finished.");
        }
    }

    /**
     * Applies the variable's scale factor, offset and missing value to the dense array through
     * NetcdfUtils. The handler then gets the geometry first, then the values, and
     * applyCurrentFields commits them for the current header and time.
     */
    private static void writeGridDataToFewsForSingleTimeStep(final Variable variable, final float[] netcdfValues, final Geometry geometry,
                                                      final TimeSeriesContentHandler timeSeriesContentHandler, final float missingValue) {
        final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
        final float offSet = NetcdfUtils.getOffSet(variable);
        NetcdfUtils.convertFloatValuesFromNetcdf(netcdfValues, missingValue, scaleFactor, offSet);
        timeSeriesContentHandler.setGeometry(geometry);
        timeSeriesContentHandler.setCoverageValues(netcdfValues);
        timeSeriesContentHandler.applyCurrentFields();
    }
}
