/*
 * Imports spectrum data from an open NetCDF file into a time series content handler, one time
 * series per location for every variable that has a time axis, a spectral domain axis, an optional
 * direction axis and either station ids or latitude/longitude coordinates. parse scans the
 * variables, resolves which dimension index plays each role, checks the dimension count and then
 * dispatches to a station-id, station-coordinate or regular-grid location loop. Each location loop
 * narrows the shared origin and size arrays to one location and calls the time loops, which narrow
 * them further to a window of time steps before importSpectrumData reads and pushes values. One
 * header object is reused across all variables and locations, and the handler receives the domain
 * axes first, then a header per location, then time, values, optional flag and applyCurrentFields
 * for each step.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * NetCDF parser for variables whose values per time step form a 1D spectrum (domain axis only) or
 * a 2D spectrum (domain and direction axes).
 */
public class NetcdfSpectrumTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {

    private static final Logger log = Logger.getLogger(NetcdfSpectrumTimeSeriesParser.class);

    /**
     * Memory budget for one read: the number of time steps read at once is sized so that the
     * spectra in one chunk take about 1 MiB.
     */
    private static final long CHUNK_SIZE_BYTES = 1 * 1024 * 1024;

    /**
     * Variables that fail any check are skipped with continue rather than aborting, so one
     * malformed variable does not stop the import of the others in the same file.
     */
    @Override
    void parse(final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        // With an empty wanted period no variable could yield data, so the whole file is skipped
        // before any reading.
        if (wantedPeriod == Period.NEVER) {
            log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
            return;
        }
        // Becomes true once any variable passes every structural check, whether or not any of its
        // times are later accepted by the handler.
        boolean anyTimeSeriesWanted = false;
        // Shared by every variable and location; fields that differ between paths (location id,
        // geometry) are reset per variable so values from a previous variable do not leak.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        for (Variable variable : netcdfFile.getVariables()) {
            // skip coordinate variables +  variables that are ancillary variables for other variables
            if (variable.isCoordinateVariable() || NetcdfUtils.isAncillaryVariable(netcdfFile, variable))
                continue;

            Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
            if (timeVariable == null)
                continue;

            // The variable must actually be laid out along the time variable's dimension; a time
            // variable found by other means but not among its dimensions is not usable.
            int timeDimensionIndex = variable.findDimensionIndex(timeVariable.getName());
            if (timeDimensionIndex < 0)
                continue;

            Variable directionVariable = NetcdfUtils.findDirectionVariableForVariable(variable, netcdfFile);
            boolean spectrum2D = directionVariable != null;
            int directionDimensionIndex = -1;
            if (spectrum2D) {
                // The direction axis is identified by the first dimension of the direction
                // variable.
                directionDimensionIndex = variable.findDimensionIndex(directionVariable.getDimension(0).getName());
                if (directionDimensionIndex < 0)
                    continue;
            }

            Variable latitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "latitude");
            Variable longitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "longitude");
            Variable stationIdsVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfFile);
            String[] stationIds = NetcdfUtils.readStationIds(netcdfFile, stationIdsVariable);
            // When station ids exist they decide the locations and latitude/longitude are neither
            // needed nor read.
            boolean stationIdsPresent = stationIds != null && stationIds.length > 0;

            boolean grid;
            if (stationIdsPresent) {
                // station ids present -> use station ids to know how many locations there are
                grid = false;
            }
            else {
                if (latitudeVariable == null || longitudeVariable == null)
                    continue;
                // Latitude and longitude on different dimensions mean a regular grid (each lat/lon
                // pair is a cell); on the same dimension they describe a list of separate points.
                grid = !latitudeVariable.getDimension(0).getName().equals(longitudeVariable.getDimension(0).getName());
            }

            int latitudeDimensionIndex = -1;
            int longitudeDimensionIndex = -1;
            int nodeDimensionIndex = -1;
            if (grid) {
                latitudeDimensionIndex = variable.findDimensionIndex(latitudeVariable.getDimension(0).getName());
                longitudeDimensionIndex = variable.findDimensionIndex(longitudeVariable.getDimension(0).getName());
                // A grid needs both coordinate dimensions present in the variable and distinct
                // from each other.
                if (latitudeDimensionIndex < 0 || (longitudeDimensionIndex < 0) || latitudeDimensionIndex == longitudeDimensionIndex)
                    continue;
            }
            else {
                // For a point list the node dimension is the dimension of the station id variable,
                // or else the shared dimension of latitude and longitude.
                if (stationIdsPresent)
                    nodeDimensionIndex = variable.findDimensionIndex(stationIdsVariable.getDimension(0).getName());
                else
                    nodeDimensionIndex = variable.findDimensionIndex(latitudeVariable.getDimension(0).getName());

                if (nodeDimensionIndex < 0)
                    continue;
            }

            int dimensionCount = variable.getDimensions().size();
            // Rejects variables whose dimension count does not match the
            // time/domain/direction/location layout detected above.
            if (!validateSpectrumData(variable, dimensionCount, spectrum2D, grid))
                continue;

            // An explicitly marked frequency variable is preferred; otherwise the first unclaimed
            // dimension of the variable is taken as the domain axis.
            Variable domainVariable = NetcdfUtils.findFrequencyVariableForVariable(variable, netcdfFile);
            if (domainVariable == null) {
                domainVariable = findDomainVariable(netcdfFile, variable, timeDimensionIndex, latitudeDimensionIndex, longitudeDimensionIndex, nodeDimensionIndex, directionDimensionIndex);
            }
            if (domainVariable == null)
                continue;
            int domainDimensionIndex = variable.findDimensionIndex(domainVariable.getDimension(0).getName());
            if (domainDimensionIndex < 0)
                continue;

            anyTimeSeriesWanted = true;

            if (log.isDebugEnabled())
                log.debug("Started import of " + variable.getName());

            long externalForecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);
            long[] netcdfTimes = NetcdfUtils.readTimes(timeVariable);
            boolean timesAscending = LongArrayUtils.isAscending(netcdfTimes);

            // The whole domain coordinate is read once per variable; its values become the first
            // domain axis for all locations.
            float[] domainValues = (float[]) domainVariable.read().get1DJavaArray(Float.class);
            List<String> domainParameterIds = new ArrayList<String>();
            List<String> domainUnits = new ArrayList<String>();
            domainParameterIds.add(NetcdfUtils.getExternalParameterId(domainVariable, variableIdentificationMethod));
            domainUnits.add(domainVariable.getUnitsString());
            float[] directionValues = null;
            if (directionVariable != null) {
                directionValues = (float[]) directionVariable.read().get1DJavaArray(Float.class);
                String directionUnitString = directionVariable.getUnitsString();
                // Any unit string containing "degree" counts as degrees; missing units or anything
                // else is labelled radians.
                boolean degrees = directionUnitString != null && directionUnitString.contains("degree");
                // Adjusts the direction values in place before they are handed to the handler as
                // domain axis values.
                NetcdfUtils.tryToCompensateForPossibleJumpInDirectionValues(directionValues, degrees);
                domainParameterIds.add(NetcdfUtils.getExternalParameterId(directionVariable, variableIdentificationMethod));
                if (degrees)
                    domainUnits.add("degrees");
                else
                    domainUnits.add("radians");
                // Axis order is domain first, direction second; importSpectrumData transposes the
                // data when needed so the flattened values follow this order.
                timeSeriesContentHandler.setDomainAxesValues(new float[][]{domainValues, directionValues});
            }
            else {
                timeSeriesContentHandler.setDomainAxesValues(new float[][]{domainValues});
            }

            double[] latitudeValues = null;
            double[] longitudeValues = null;
            if (!stationIdsPresent) {
                latitudeValues = (double[]) latitudeVariable.read().get1DJavaArray(Double.class);
                longitudeValues = (double[]) longitudeVariable.read().get1DJavaArray(Double.class);
            }
            // Header fields set here are common to all locations of this variable; the location
            // loops add only the location id or the geometry.
            header.setForecastTime(externalForecastTime);
            header.setStandardName(NetcdfUtils.getStandardName(variable));
            header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
            header.setUnit(variable.getUnitsString());
            header.setDomainParameterIds(domainParameterIds.toArray(new String[domainParameterIds.size()]));
            header.setDomainUnits(domainUnits.toArray(new String[domainUnits.size()]));
            header.setLocationId(null);
            header.setGeometry(null);

            // Bytes per spectrum at 8 bytes per value, e.g. 36 directions × 30 frequencies × 8 =
            // 8640 bytes; a 1D spectrum uses a direction factor of 1.
            long spectrumSizeBytes = (directionValues != null ? directionValues.length : 1) * domainValues.length * (Double.SIZE / Byte.SIZE);
            // Continuing the example, 1048576 / 8640 = 121 time steps per read; a spectrum larger
            // than the budget still reads at least one step.
            int numberOfTimeStepsPerChunk = (int) Math.max(1, CHUNK_SIZE_BYTES / spectrumSizeBytes);

            // Start and size arrays for reads; the location and time loops overwrite entries in
            // place, so the location entries stay fixed at size 1 for the rest of this variable.
            int[] origin = NetcdfUtils.createOrigin(variable);
            int[] sizeArray = variable.getShape();
            // Station ids take precedence; otherwise the grid flag chooses between grid cells and
            // a coordinate point list.
            if (stationIdsPresent)
                importSpectrumDataUsingStationIds(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, nodeDimensionIndex, stationIds, header);
            else if (grid)
                importSpectrumDataUsingGridCellCoordinates(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, latitudeDimensionIndex, longitudeDimensionIndex, latitudeValues, longitudeValues, header);
            else
                importSpectrumDataUsingStationCoordinates(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, nodeDimensionIndex, latitudeValues, longitudeValues, header);

            if (log.isDebugEnabled())
                log.debug("Import " + variable.getName() + " finished");
        }
        if (!anyTimeSeriesWanted)
            log.info("No wanted variables found");
    }

    private void importSpectrumDataUsingStationIds(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] netcdfTimes, boolean timesAscending, int numberOfTimeStepsPerChunk, int domainDimensionIndex, int directionDimensionIndex, int nodeDimensionIndex, String[] stationIds, DefaultTimeSeriesHeader header) throws Exception {
        // Each station index is also the index along the node dimension and into the station's
        // quality flags.
        for (int stationIndex = 0; stationIndex < stationIds.length; stationIndex++) {
            String stationId = stationIds[stationIndex];
            header.setLocationId(stationId);
            timeSeriesContentHandler.setNewTimeSeriesHeader(header);
            // A location rejected for all times is skipped without reading any data.
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
            if (log.isDebugEnabled())
                log.debug("Start import for location with id '" + stationId + "'.");
            origin[nodeDimensionIndex] = stationIndex;
            sizeArray[nodeDimensionIndex] = 1;
            importSpectrumDataForSingleLocation(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, stationIndex);
        }
    }

    private void importSpectrumDataUsingStationCoordinates(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] netcdfTimes, boolean timesAscending, int numberOfTimeStepsPerChunk, int domainDimensionIndex, int directionDimensionIndex, int nodeDimensionIndex, double[] latitudeValues, double[] longitudeValues, DefaultTimeSeriesHeader header) throws Exception {
        // Points are paired by index, so mismatched coordinate counts skip the whole variable.
        if (latitudeValues.length != longitudeValues.length) {
            log.warn("Number of latitude coordinates values (" + latitudeValues.length + ") not equal to number of longitude coordinate values (" + longitudeValues.length + ") for variable " + variable.getName() + " in netcdf file " + netcdfFile.getLocation() + " This variable will be skipped.");
            return;
        }
        for (int nodeIndex = 0; nodeIndex < latitudeValues.length; nodeIndex++) {
            double x = longitudeValues[nodeIndex];
            double y = latitudeValues[nodeIndex];
            // Longitude is x and latitude is y, with z fixed at 0, in WGS 84.
            header.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(x, y, 0)));
            timeSeriesContentHandler.setNewTimeSeriesHeader(header);
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
            if (log.isDebugEnabled())
                log.debug("Start import for location with [x,y] coordinates [" + x + ", " + y + "]");
            origin[nodeDimensionIndex] = nodeIndex;
            sizeArray[nodeDimensionIndex] = 1;
            importSpectrumDataForSingleLocation(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, nodeIndex);
        }
    }

    private void importSpectrumDataUsingGridCellCoordinates(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] netcdfTimes, boolean timesAscending, int numberOfTimeStepsPerChunk, int domainDimensionIndex, int directionDimensionIndex, int latitudeDimensionIndex, int longitudeDimensionIndex, double[] latitudeValues, double[] longitudeValues, DefaultTimeSeriesHeader header) throws Exception {
        for (int latitudeIndex = 0; latitudeIndex < latitudeValues.length; latitudeIndex++) {
            double y = latitudeValues[latitudeIndex];
            // Every latitude is combined with every longitude, so a 3 × 4 grid yields 12 time
            // series in latitude-major order.
            for (int longitudeIndex = 0; longitudeIndex < longitudeValues.length; longitudeIndex++) {
                double x = longitudeValues[longitudeIndex];
                header.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(x, y, 0)));
                timeSeriesContentHandler.setNewTimeSeriesHeader(header);
                if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
                if (log.isDebugEnabled())
                    log.debug("Start import for location with [x,y] coordinates [" + x + ", " + y + "]");
                origin[latitudeDimensionIndex] = latitudeIndex;
                sizeArray[latitudeDimensionIndex] = 1;
                origin[longitudeDimensionIndex] = longitudeIndex;
                sizeArray[longitudeDimensionIndex] = 1;
                // Grid cells pass station index -1, which makes getQualityFlags return null, so no
                // flags are imported for grids.
                importSpectrumDataForSingleLocation(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, timesAscending, numberOfTimeStepsPerChunk, domainDimensionIndex, directionDimensionIndex, -1);
            }
        }
    }

    /**
     * Returns the first 1D variable in the file whose single dimension matches the first dimension
     * of the variable that is not already used for time, location or direction. Indices of -1
     * never match a dimension position, so roles that are absent exclude nothing. Returns null
     * when no such pair exists.
     */
    private static Variable findDomainVariable(NetcdfFile netcdfFile, Variable variable, int timeDimensionIndex, int latitudeDimensionIndex, int longitudeDimensionIndex, int nodeDimensionIndex, int directionDimensionIndex) {
        List<Dimension> dimensions = variable.getDimensions();
        for (int n = 0; n < dimensions.size(); n++) {
            if (n == timeDimensionIndex || n == latitudeDimensionIndex || n == longitudeDimensionIndex || n == nodeDimensionIndex || n == directionDimensionIndex)
                continue; // skip dimension. dimension used for other purpose than the domain
            Dimension dimension = dimensions.get(n);
            for (Variable domainVariable : netcdfFile.getVariables()) {
                if (domainVariable.getDimensions().size() != 1 || !NetcdfUtils.hasDimensionName(domainVariable, dimension.getName()))
                    continue; // skip because variable has no single dimension with same name as dimension
                return domainVariable;
            }
        }
        return null;
    }


    /**
     * Ascending times allow a wanted index range to be computed and read in chunks; otherwise each
     * time step is read and filtered one by one.
     */
    private void importSpectrumDataForSingleLocation(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] netcdfTimes, boolean timesAscending, int numberOfTimeStepsPerChunk, int frequencyDimensionIndex, int directionDimensionIndex, int stationIndex) throws Exception {
        if (timesAscending)
            importDataLoopOverTimeRanges(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, wantedPeriod, numberOfTimeStepsPerChunk, frequencyDimensionIndex, directionDimensionIndex, stationIndex);
        else
            importDataLoopOverTimeSteps(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, netcdfTimes, frequencyDimensionIndex, directionDimensionIndex, stationIndex);
    }

    private void importDataLoopOverTimeRanges(final TimeSeriesContentHandler timeSeriesContentHandler, final Variable variable, final int[] origin, final int[] sizeArray, int timeDimensionIndex, final long[] netcdfTimes, final Period wantedPeriod, final int numberOfTimeStepsPerChunk, int frequencyDimensionIndex, int directionDimensionIndex, int stationIndex) throws Exception {
        // Null when no time of the file falls inside the wanted period.
        Range wantedTimeRange = NetcdfUtils.determineWantedTimeIndexRange(netcdfTimes, wantedPeriod);
        if (wantedTimeRange == null) {
            if (log.isDebugEnabled())
                log.debug("No wanted times found for variable " + variable.getName());
            return;
        }
        int startTimeIndex = wantedTimeRange.first();
        int lastTimeIndex = wantedTimeRange.last();

        // Walks the wanted range in windows, e.g. first 10, last 300, 121 steps per chunk gives
        // [10:130], [131:251] and [252:300] with length 49.
        while (startTimeIndex <= lastTimeIndex) {
            int endTimeIndex = Math.min(startTimeIndex + numberOfTimeStepsPerChunk - 1, lastTimeIndex);
            int length = endTimeIndex - startTimeIndex + 1;
            if (log.isDebugEnabled())
                log.debug("Start import for time index range [" + startTimeIndex + ':' + endTimeIndex + ']');

            origin[timeDimensionIndex] = startTimeIndex;
            sizeArray[timeDimensionIndex] = length;

            // Times of just this window, so they line up with the rows read for it.
            long[] importTimes = LongArrayUtils.copyOfRange(netcdfTimes, startTimeIndex, length);
            importSpectrumData(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, importTimes, frequencyDimensionIndex, directionDimensionIndex, stationIndex);
            startTimeIndex = startTimeIndex + numberOfTimeStepsPerChunk;
        }
    }

    /**
     * Does not use the wanted period; the handler's per-time rejection check decides which steps
     * are read.
     */
    private void importDataLoopOverTimeSteps(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] netcdfTimes, int frequencyDimensionIndex, int directionDimensionIndex, int stationIndex) throws Exception {
        for (int timeIndex = 0; timeIndex < netcdfTimes.length; timeIndex++) {
            if (log.isDebugEnabled())
                log.debug("Start import for time index: " + timeIndex);
            timeSeriesContentHandler.setTime(netcdfTimes[timeIndex]);
            // Rejected time steps are skipped before any data is read for them.
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;

            origin[timeDimensionIndex] = timeIndex;
            sizeArray[timeDimensionIndex] = 1;
            importSpectrumData(timeSeriesContentHandler, variable, origin, sizeArray, timeDimensionIndex, new long[]{netcdfTimes[timeIndex]}, frequencyDimensionIndex, directionDimensionIndex, stationIndex);
        }
    }

    private void importSpectrumData(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable, int[] origin, int[] sizeArray, int timeDimensionIndex, long[] importTimes, int frequencyDimensionIndex, int directionDimensionIndex, int stationIndex) throws Exception {
        // The time extent of the read window must equal the number of supplied times, since each
        // time step row is matched to importTimes by position.
        int timeStepCount = sizeArray[timeDimensionIndex];
        if (importTimes == null || importTimes.length != timeStepCount)
            throw new IllegalArgumentException("times array length must equal the number of times to read from the netcdf file.");
        // A null read imports nothing for this window and is not treated as an error.
        Array array = NetcdfUtils.readData(variable, origin, sizeArray);
        if (array == null)
            return;
        float missingValue = NetcdfUtils.getMissingValueFloat(variable);
        float scaleFactor = NetcdfUtils.getScaleFactor(variable);
        float offSet = NetcdfUtils.getOffSet(variable);
        // When direction comes before frequency in the variable, the two axes are swapped so each
        // flattened spectrum runs frequency-major, matching the axis order given to
        // setDomainAxesValues; e.g. dimensions (time, node, direction, frequency) have direction 2
        // and frequency 3, so they are swapped.
        boolean reverseDomainAxes = directionDimensionIndex != -1 && frequencyDimensionIndex > directionDimensionIndex;
        if (reverseDomainAxes)
            array = array.transpose(frequencyDimensionIndex, directionDimensionIndex);
        byte[] flags = getQualityFlags(variable, stationIndex);
        boolean importFlags = flags != null;
        for (int timeIndex = 0; timeIndex < timeStepCount; timeIndex++) {
            // Slicing removes the time dimension; the location dimensions are size 1, so the
            // flattened array holds one full spectrum.
            Array slice = array.slice(timeDimensionIndex, timeIndex);
            float[] array1D = (float[]) slice.get1DJavaArray(Float.class);
            // Applies the variable's missing value, scale factor and offset to the values before
            // they are passed on.
            NetcdfUtils.convertFloatValuesFromNetcdf(array1D, missingValue, scaleFactor, offSet);
            timeSeriesContentHandler.setTime(importTimes[timeIndex]);
            timeSeriesContentHandler.setValues(array1D);
            if (importFlags)
                timeSeriesContentHandler.setFlag(flags[origin[timeDimensionIndex] + timeIndex]);
            timeSeriesContentHandler.applyCurrentFields();
        }
    }

    private byte[] getQualityFlags(Variable variable, int stationIndex) throws Exception {
        Attribute ancillaryVariables = variable.findAttribute("ancillary_variables");
        byte[] flags = null;
        // Flags are looked up only for point locations, never for grid cells (station index -1).
        if (ancillaryVariables != null && stationIndex != -1) {
            String stringValue = ancillaryVariables.getStringValue().trim();
            String flagVariableName = variable.getName() + '_' + "status_flag";
            // Flags are used only when the ancillary_variables attribute names exactly "<variable
            // name>_status_flag" and that variable exists.
            if (TextUtils.equals(stringValue, flagVariableName)) {
                Variable flagVariable = netcdfFile.findVariable(flagVariableName);
                if (flagVariable != null)
                    flags = NetcdfUtils.readFlags(flagVariable, 1, -1, stationIndex, -1);
            }
        }
        return flags;
    }

    /**
     * Expected dimension counts are time + domain + location dimensions (+1 for direction): 2D
     * grid 5, 2D point list 4, 1D grid 4, 1D point list 3. Returns false after logging a warning
     * on any mismatch.
     */
    private boolean validateSpectrumData(Variable variable, int dimensionCount, boolean spectrum2D, boolean grid) {
        if (spectrum2D) {
            if (grid && dimensionCount != 5) {
                log.warn("Variable " + variable.getName() + " was found to contain 2D spectrum data that depends on time, frequency, direction and regular grid coordinates." +
                        " Therefore variable expected to have 5 dimensions instead of " + dimensionCount + " in netcdf file " + netcdfFile.getLocation() + ". This variable will be skipped.");
                return false;
            }
            if (!grid && dimensionCount != 4) {
                log.warn("Variable " + variable.getName() + " was found to contain 2D spectrum data that depends on time, frequency, direction and a list of separate locations." +
                        " Therefore variable expected to have 4 dimensions instead of " + dimensionCount + " in netcdf file " + netcdfFile.getLocation() + ". This variable will be skipped.");
                return false;
            }
        }
        else {
            if (grid && dimensionCount != 4) {
                log.warn("Variable " + variable.getName() + " was found to contain 1D spectrum data that depends on time, frequency and regular grid coordinates." +
                        " Therefore variable expected to have 4 dimensions instead of " + dimensionCount + " in netcdf file " + netcdfFile.getLocation() + ". This variable will be skipped.");
                return false;
            }
            if (!grid && dimensionCount != 3) {
                log.warn("Variable " + variable.getName() + " was found to contain 1D spectrum data that depends on time, frequency and a list of separate locations." +
                        " Therefore variable expected to have 3 dimensions instead of " + dimensionCount + " in netcdf file " + netcdfFile.getLocation() + ". This variable will be skipped.");
                return false;
            }
        }
        return true;
    }

}
