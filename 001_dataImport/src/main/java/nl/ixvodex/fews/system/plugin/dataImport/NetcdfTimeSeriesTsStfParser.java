/*
 * Imports forecast time series from a NetCDF file laid out with a single forecast time plus "lead
 * time" offsets, optional station and ensemble member dimensions. parse first fixes
 * currentReferenceTime, which makeDate (called through readForecastTimes) falls back on, then
 * walks every non-coordinate variable that has a time variable. For each one it turns the one
 * forecast time plus the lead-time offsets into absolute times with getTimes, then emits one
 * header per station, or per station and member, to the content handler. setValues then writes
 * each time step.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.Date;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

public class NetcdfTimeSeriesTsStfParser extends NetcdfTimeSeriesAbstractParser {
    private static final Logger log = Logger.getLogger(NetcdfTimeSeriesTsStfParser.class);

    /**
     * Sentinel station id used when the file yields no station ids; series built for it get no
     * location id on their header.
     */
    private static final String STATION_NONE = "STATION_NONE";

    /**
     * Fallback base time for makeDate, used for NaN time values and for time units without an
     * origin; parse overwrites it before any times are read.
     */
    private long currentReferenceTime = System.currentTimeMillis();

    @SuppressWarnings({"UnusedDeclaration"})
    public static final String TIME_VARIABLE_STANDARD_NAME = "lead time";

   @SuppressWarnings({"UnusedDeclaration"})
    public static final String[] REALIZATION_STANDARD_NAMES = new String[]{"ens_member", "ensemble_member"};

    @Override
    void parse(final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        // Derives the reference time from timeZero, the handler's default zone offset at timeZero
        // (negated) and a step of 3600000 ms.
        currentReferenceTime = DateUtils.floorTime(timeZero, -timeSeriesContentHandler.getDefaultTimeZone().getOffset(timeZero), 3600000);

        final NetcdfDataset netcdfDataset = new NetcdfDataset(netcdfFile);
        final Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfDataset);
        // Station ids are read once for the whole file and shared by every variable imported
        // below.
        String[] stationIds = NetcdfUtils.readStationIds(netcdfDataset, stationVariable);

        boolean anyTimeSeriesWanted = false;
        // The station dimension name is also looked up once; null means variables are read without
        // a station dimension index.
        final String stationDimensionName =  findStationDimensionName(netcdfDataset);
        for(Variable variable : netcdfFile.getVariables()) {
            // Coordinate variables are skipped.
            if (variable.isCoordinateVariable())
                continue;
            // Check for time
            Variable forecastTimeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfDataset);
            // If the variable has no linked time variable, the dimension variable with a Time axis
            // at the variable's time dimension index is tried; variables with neither are skipped.
            if (forecastTimeVariable == null) {
                forecastTimeVariable = NetcdfUtils.getDimensionVariable(netcdfDataset, variable, AxisType.Time, NetcdfUtils.findTimeDimensionIndex(variable));
            }
            if (forecastTimeVariable == null) {
                continue;
            }
            // read time
            final long[] forecastTimes = readForecastTimes(forecastTimeVariable);
            // Exactly one forecast time is required; any other count, including an empty read,
            // aborts the whole parse rather than just this variable.
            if (forecastTimes.length != 1) {
                throw new IOException(forecastTimeVariable.getName() + ": only 1 forecast time supported for the time being !");
            }
            final long externalForecastTime = forecastTimes[0];
            // The lead-time variable is looked up by the literal standard name "lead time"; if it
            // is missing, the whole parse fails.
            final Variable timeVariable = NetcdfUtils.findDimensionByStandardName(netcdfDataset, variable, "lead time");
            if(timeVariable == null)   {
                throw new IOException("Variable with STF standard name lead time not found !");
            }
            // Absolute times are the forecast time plus each lead-time offset, so their count is
            // the lead-time variable's length.
            final long[] convertedTimeArray = getTimes(externalForecastTime, timeVariable);
            final int timeDimIndex = variable.findDimensionIndex(timeVariable.getName());
            // A negative index means the lead-time variable is not a dimension of this variable,
            // so no time axis can be matched to its values.
            if (timeDimIndex < 0) {
                log.warn("Variable " + variable.getName() + " has no time dimension and cannot be imported");
                continue;
            }

            final int[] sizeArray = variable.getShape();
            final int numTimeSteps = sizeArray[timeDimIndex];
            // Each converted time must pair with one value along the time dimension; a length
            // mismatch skips the variable.
            if(convertedTimeArray.length !=numTimeSteps) {
                log.error("convertedTimeArray.length !=numTimeSteps  !? Variable:" + variable.getName());
                continue;
            }
            // read dimensions
            int stationDimIndex = -1;
            // Stays -1 when the file has no station dimension name, and readValues is then given
            // -1 for the station dimension.
            if (stationDimensionName != null) {
                stationDimIndex = NetcdfUtils.findDimensionIndex(variable, new String[]{stationDimensionName});
            }
            Variable ensVariable = null;
            // The realization names are tried in order, so a dimension named "ens_member" wins
            // over "ensemble_member".
            for (int ir = 0; ir < REALIZATION_STANDARD_NAMES.length; ir++) {
                ensVariable = NetcdfUtils.findDimensionByStandardName(netcdfDataset, variable, REALIZATION_STANDARD_NAMES[ir]);
                if(ensVariable != null) {
                    break;
                }
            }
            int ensembleDimIndex = -1;
            String[] ensembles = null;

            boolean useEnsembleIds = true;
            if(ensVariable != null) {
                // INT-typed member values are later parsed back into ensemble member indices; any
                // other type is used as member id strings.
                if (ensVariable.getDataType() == DataType.INT) {
                    useEnsembleIds= false;
                }
                ensembleDimIndex = NetcdfUtils.findDimensionIndex(variable, new String[]{ensVariable.getName()});
                // Members are read only if the variable really has that dimension; otherwise
                // ensembleDimIndex stays -1 and the single-series branch below is taken.
                if (ensembleDimIndex != -1)
                    ensembles = readEnsembleDimension(ensVariable);
            }
            // Set once a variable passes all structural checks, even if the handler later rejects
            // all of its series.
            anyTimeSeriesWanted = true;
            if (log.isDebugEnabled())
                log.debug("Started import of " + variable.getName());
            final String externalParameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
            final StandardName standardName = NetcdfUtils.getStandardName(variable);
            // Missing value, scale factor and offset are read per variable and applied per value
            // in setValues.
            final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
            final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
            final float offSet  = NetcdfUtils.getOffSet(variable);
            // The sentinel replaces an empty or null id list and stays in place for all later
            // variables.
            if (stationIds == null || stationIds.length == 0) {
                stationIds = new String[]{STATION_NONE};
            }
            for (int iStation =0;iStation<stationIds.length;iStation++) {
                final String locationId = stationIds[iStation];
                final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                if (!locationId.equals(STATION_NONE))
                    header.setLocationId(locationId);
                header.setParameterId(externalParameterId);
                header.setUnit(variable.getUnitsString());
                header.setStandardName(standardName);
                // Long.MIN_VALUE is treated as "no forecast time", so the header keeps no forecast
                // time.
                if (externalForecastTime != Long.MIN_VALUE) {
                    header.setForecastTime(externalForecastTime);
                }
                if (ensembleDimIndex == -1) {
                    timeSeriesContentHandler.setNewTimeSeriesHeader(header);
                    // A header rejected for all times is skipped before any data is read for it.
                    if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                        continue;
                    final float[] netcdfData = NetcdfUtils.readValues(variable, 0, stationDimIndex, ensembleDimIndex, 0, iStation, -1);
                    // A short or long read for one station is logged and skipped without stopping
                    // the other stations.
                    if (netcdfData.length != numTimeSteps) {
                        log.error("Variable " + variable.getName() + ", station " + locationId + ":  number of times read " +
                                netcdfData.length + ",  expected " + numTimeSteps);
                        continue;
                    }
                    setValues(timeSeriesContentHandler, convertedTimeArray, netcdfData, missingValue, scaleFactor, offSet);
                } else{
                    // The same header object is reused: each member overwrites the member id or
                    // index and is submitted again.
                    for (int iEnsemble =0;iEnsemble<ensembles.length;iEnsemble++) {
                        if (useEnsembleIds)
                            header.setEnsembleMemberId(ensembles[iEnsemble]);
                        else
                            header.setEnsembleMemberIndex(Integer.parseInt(ensembles[iEnsemble]));
                        timeSeriesContentHandler.setNewTimeSeriesHeader(header);
                        if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                            continue;
                        final float[] netcdfData = NetcdfUtils.readValues(variable, 0, stationDimIndex, ensembleDimIndex, 0, iStation, iEnsemble);
                        if (netcdfData.length != numTimeSteps) {
                            log.error("Variable " + variable.getName() + ", station " + locationId + ", ensemble index " + iEnsemble +
                                    ":  number of times read " + netcdfData.length + ",  expected " + numTimeSteps);
                            continue;
                        }
                        setValues(timeSeriesContentHandler, convertedTimeArray, netcdfData, missingValue, scaleFactor, offSet);
                    }
                }
            }
            if (log.isDebugEnabled())
                log.debug("Import " + variable.getName() + " finished");
        }
        if (!anyTimeSeriesWanted) {
            log.info("No wanted variables found");
        }
    }

    /**
     * Writes one series: for each time index it sets the matching converted time, skips times the
     * handler rejects, and applies scale and offset to non-missing values. Example: raw 120 with
     * scale 0.1 and offset 5 gives 17.
     */
    private static void setValues(final TimeSeriesContentHandler timeSeriesContentHandler, final long[] convertedTimeArray,
                                  final float[] values, final float missingValue, final float scaleFactor, final float  offSet) {
        for (int timeindex = 0; timeindex < values.length; timeindex++) {
            if (log.isDebugEnabled())
                log.debug("Start import for timeindex:" + timeindex);
            timeSeriesContentHandler.setTime(convertedTimeArray[timeindex]);
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue;

            float value = values[timeindex];
            // Values equal to missingValue become NaN; when missingValue is itself NaN the
            // comparison never matches, and a NaN value then stays NaN after scaling.
            if (value !=missingValue) {
                value = value*scaleFactor + offSet;
            } else {
                value = Float.NaN;
            }
            timeSeriesContentHandler.setValue(value);
            timeSeriesContentHandler.applyCurrentFields();
        }
    }

    /**
     * Reads the time variable as doubles and converts each value to epoch milliseconds through its
     * date unit and makeDate; a null variable gives an empty array.
     */
    private long[] readForecastTimes(final Variable timeVariable) throws IOException {
        long[] convertedTimes = new long[0];
        if (timeVariable != null) {
            final Array timeArray = timeVariable.read();
            final double[] times = (double[]) timeArray.get1DJavaArray(Double.class);
            convertedTimes = new long[times.length];
            final DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
            // An unparseable unit string aborts the parse, since no time could be derived.
            if (dateUnit == null) {
                throw new IOException("Invalid date time unit string has been coded in the file: '" +
                        timeVariable.getUnitsString() + "'.  Unit string should be for example: 'seconds since 2012-01-30 00:00:00'");
            }
            for (int n = 0; n < times.length; n++) {
                final Date date = makeDate(dateUnit, times[n]);
                if (date != null) {
                    convertedTimes[n] = date.getTime();
                } else
                    convertedTimes[n] = 0;
            }
        }
        return convertedTimes;
    }

    /**
     * Converts one raw time value: NaN maps to currentReferenceTime, otherwise the value is turned
     * into seconds by the unit and added to the unit's origin, or to currentReferenceTime when
     * there is no origin. Example: value 2 in hours adds 7200 s, i.e. 7,200,000 ms.
     */
    private Date makeDate(DateUnit dateUnit, double val) {
        if (Double.isNaN(val)) {
            return  new Date(currentReferenceTime);
        }
        final double secs = dateUnit.getTimeUnit().getValueInSeconds(val);
        if (dateUnit.getDateOrigin() == null) {
            return new Date(currentReferenceTime + (long) (1000. * secs));
        } else {
            return new Date(dateUnit.getDateOrigin().getTime() + (long) (1000. * secs));
        }
    }

     /**
      * Returns the ensemble dimension's values as strings; STRING, LONG and INT values are
      * converted directly.
      */
     private static String[] readEnsembleDimension(final Variable dimension) throws IOException {
        final DataType dataType = dimension.getDataType();
        final Array array = dimension.read();

        if (dataType == DataType.STRING) {
            return (String[]) array.get1DJavaArray(String.class);
        } else if (dataType == DataType.LONG) {
            final long[] longRes = (long[]) array.get1DJavaArray(Long.TYPE);
            return LongArrayUtils.toStringArray(longRes);
        } else if (dataType == DataType.INT) {
            final int[] intRes = (int[]) array.get1DJavaArray(Integer.TYPE);
            return IntArrayUtils.toStringArray(intRes);
        } else {
            // Other types fall back to position strings "0", "1", ..., which are used as member
            // ids because useEnsembleIds stays true for non-INT types.
            log.debug("Not supported dimension data type : " + dataType.toString() + ". Ensembles index will be set while importing the series");
            final String[] res = new String[(int) array.getSize()];
            for (int i = 0; i < res.length; i++) res[i] = String.valueOf(i);
            return res;
        }
    }

    /**
     * Turns lead-time values into absolute times. Only the first word of the units string is used,
     * and it must be days, hours or minutes. Example: forecastTime plus hours value 1.5 gives
     * forecastTime + 5,400,000 ms.
     */
    private static long[] getTimes(final long forecastTime, final Variable variable ) throws IOException {
        final String unitString = variable.getUnitsString();
        if (unitString == null) {
            throw new IOException(variable.getName() + ": unitString == null");
        }
        final String[] buffer = TextUtils.splitToWords(unitString);
        final String unit = buffer[0];
        final Array array = variable.read();
        final double[] nOffsetSteps =  (double[])array.get1DJavaArray(Double.TYPE);
        final long[] res = new long[nOffsetSteps.length];
        double offsetMillis = 0;
        for (int i = 0; i < nOffsetSteps.length; i++) {
            if(unit.equalsIgnoreCase("days")) {
                offsetMillis = 86400000D*nOffsetSteps[i];
            } else if (unit.equalsIgnoreCase("hours")) {
                offsetMillis = 3600000D * nOffsetSteps[i];
            } else if (unit.equalsIgnoreCase("minutes")) {
                offsetMillis = 60000D*nOffsetSteps[i];
            }  else {
                // Any other unit aborts with an IOException at the first element.
                throw new IOException(variable.getName() + " unsupported time unit " + unit);
            }
            res[i] = forecastTime + (long)offsetMillis;
        }
        return res;
    }

    /**
     * Finds the variable returned by the "station" prefix lookup and returns the name of its first
     * dimension; returns null if there is no such variable or it has no dimensions.
     */
    private static String findStationDimensionName(final NetcdfDataset netcdfDataset) {
        final Variable stationVariable = NetcdfUtils.findVariableByPrefix(netcdfDataset, new String[]{"station"});
        if(stationVariable == null) {
            return null;
        }
        if(stationVariable.getDimensions().size()< 1) {
            return null;
        }
        return stationVariable.getDimension(0).getName();
    }
}
