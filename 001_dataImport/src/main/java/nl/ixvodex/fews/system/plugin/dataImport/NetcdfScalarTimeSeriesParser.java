/*
 * Reads scalar time series from a NetCDF file and feeds them, one time step at a time, into a
 * TimeSeriesContentHandler. parse visits each data variable that has a time axis and converts its
 * time coordinates to milliseconds. It then finds the variable's station and ensemble dimensions
 * and reads either a single series, when the variable is marked non-equidistant and carries its
 * own location and parameter, or one series per station id. For each station, and for each
 * ensemble member if there are any, a header is set either directly or through
 * timeSeriesHeaderFactory, and setValues pushes the time, scaled value, flag, comment and
 * properties. currentReferenceTime is reset at the start of parse and is then used by makeDate, so
 * time conversion depends on parse having set it first.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.IntArrayUtils;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

/**
 * NetCDF parser for scalars.
 */
public class NetcdfScalarTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {

    private static final Logger log = Logger.getLogger(NetcdfScalarTimeSeriesParser.class);

    /**
     * Location id used when the file has no station ids. The default header then gets no location,
     * and isLocationAndParameterWanted matches it on parameter alone.
     */
    private static final String STATION_NONE = "STATION_NONE";

    /**
     * Base time in milliseconds that makeDate falls back on. The wall-clock start value is
     * overwritten at the start of every parse, so time conversion during a parse always sees the
     * floored time zero.
     */
    private long currentReferenceTime = System.currentTimeMillis();

    /**
     * Passes timeZero, the negated default time zone offset at timeZero, and a one-hour step (3600
     * * 1000 ms) to DateUtils.floorTime, then walks the variables of netcdfFile.
     */
    @Override
    void parse(TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        // If no time zone specified in file, then assume the IANA time zone is the data source time zone:
        currentReferenceTime = DateUtils.floorTime(timeZero, -timeSeriesContentHandler.getDefaultTimeZone().getOffset(
            timeZero), 3600L * 1000L);

        // The dataset wrapper is needed for the coordinate and axis lookups done by NetcdfUtils.
        // The station ids and station dimension are resolved once and shared by every variable in
        // the file.
        NetcdfDataset netcdfDataset = new NetcdfDataset(netcdfFile);
        Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfDataset);
        String[] stationIds = NetcdfUtils.readStationIds(netcdfDataset, stationVariable);
        // Null when there is no time series id variable or it has no dimensions; stationDimIndex
        // then stays -1 for every variable.
        String stationDimensionName = findStationDimensionName(netcdfDataset);
        // Both lookup tables are read once per file and are empty arrays when their variables are
        // absent. Ancillary comment ids and string property indices select rows from them.
        char[][] comments = readComments();
        char[][] stringPropertyValues = readStringPropertyValues();

        // Used only for the closing info message when nothing was imported.
        boolean anyTimeSeriesWanted = false;
        for (Variable variable : netcdfFile.getVariables()) {
            // Coordinate variables and ancillary variables (flags, comment ids, properties) are
            // not series of their own; the ancillary ones are read alongside the data variable
            // that lists them.
            if (variable.isCoordinateVariable()) continue;
            if (NetcdfUtils.isAncillaryVariable(netcdfFile, variable)) continue;

            // The associated time variable is tried first, then a Time-axis dimension of the
            // variable; a variable with neither is skipped without a warning.
            Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfDataset);
            if (timeVariable == null) {
                timeVariable = NetcdfUtils.getDimensionVariable(netcdfDataset, variable, AxisType.Time,
                    NetcdfUtils.findTimeDimensionIndex(variable));
            }
            if (timeVariable == null) continue;

            // Long.MIN_VALUE here means no forecast time; readValuesForSingleStation then leaves
            // it off the default header.
            long forecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);
            long[] convertedTimeArray = readTimes(timeVariable);
            int[] sizeArray = variable.getShape();
            // The time variable may be found by association without being a dimension of this
            // variable, which gives a negative index and skips the variable.
            int timeDimIndex = variable.findDimensionIndex(timeVariable.getName());
            if (timeDimIndex < 0) {
                log.warn("Variable " + variable.getName() + " has no time dimension and cannot be imported");
                continue;
            }
            int numTimeSteps = sizeArray[timeDimIndex];
            // setValues indexes the time array with the value index, so both lengths must equal
            // the size of the time dimension.
            if (convertedTimeArray.length != numTimeSteps) {
                log.error("convertedTimeArray.length !=numTimeSteps  !? Variable:" + variable.getName());
                continue;
            }

            // -1 when the file has no station dimension or this variable does not use it;
            // NetcdfUtils.readValues receives it together with the station index.
            int stationDimIndex = -1;
            if (stationDimensionName != null) {
                stationDimIndex = NetcdfUtils.findDimensionIndex(variable, new String[]{stationDimensionName});
            }
            int ensembleDimIndex = -1;
            String[] ensembles = null;
            boolean useEnsembleIds = true;
            // The ensemble variable is the one whose dimension name starts with "realization". An
            // INT-typed one means members are given by index rather than by id.
            Variable ensVariable = NetcdfUtils.findVariableByDimensionPrefix(netcdfDataset, variable, "realization");
            if (ensVariable != null) {
                if (ensVariable.getDataType() == DataType.INT) {
                    useEnsembleIds = false;
                }
                // The dimension is looked up by the ensemble variable's exact name first, then by
                // prefix. Only when one is found are the members read; otherwise ensembleDimIndex
                // stays -1 and the single-series path is used.
                ensembleDimIndex = NetcdfUtils.findDimensionIndex(variable, new String[]{ensVariable.getName()});
                if (ensembleDimIndex == -1) {
                    ensembleDimIndex = NetcdfUtils.findDimensionByPrefix(variable, "realization");
                }
                if (ensembleDimIndex != -1) {
                    ensembles = readEnsembleDimension(ensVariable);
                }
            }

            // Set only once all skip checks for this variable have passed.
            anyTimeSeriesWanted = true;

            if (log.isDebugEnabled()) {
                log.debug("Started import of " + variable.getName());
            }

            // These per-variable settings are read once and applied to every station and ensemble
            // member in setValues.
            StandardName standardName = NetcdfUtils.getStandardName(variable);
            float missingValue = NetcdfUtils.getMissingValueFloat(variable);
            float scaleFactor = NetcdfUtils.getScaleFactor(variable);
            float offSet = NetcdfUtils.getOffSet(variable);

            String locationId;
            String parameterId;
            // The replacement is assigned back to the shared array, so later variables also see
            // the single STATION_NONE entry.
            if (stationIds == null || stationIds.length == 0) {
                stationIds = new String[] { STATION_NONE };
            }
            // A set, so a warning raised for many stations or members is logged once per variable,
            // joined with '&'.
            HashSet<String> validationWarnings = new HashSet<String>();
            // A non-equidistant variable holds one series only, read with station index 0 and the
            // location and parameter taken from the variable itself.
            if (isNonEquidistant(variable)) {

                //Non equidistant series: locationId and parameterId are read from the variable:
                locationId = null;
                parameterId = null;
                // The default header needs both ids, so a variable whose ids cannot be resolved is
                // skipped entirely.
                if (timeSeriesHeaderFactory == null) { // locationId and parameterId are required for
                    // default header factory:
                    Box<String, String> locationParameterBox = getLocationAndParameter(variable, stationIds);
                    if (locationParameterBox == null) continue;
                    locationId = locationParameterBox.getObject0();
                    parameterId = locationParameterBox.getObject1();
                } else { //custom header factory: locationId and parameterId could be null for no station:
                    // The custom factory is still called when the ids are unresolved; it receives
                    // null location and parameter.
                    Box<String, String> locationParameterBox = getLocationAndParameter(variable, stationIds);
                    if (locationParameterBox != null) {
                        locationId = locationParameterBox.getObject0();
                        parameterId = locationParameterBox.getObject1();
                    }
                }

                readValuesForSingleStation(timeSeriesContentHandler, comments, stringPropertyValues, variable,
                    forecastTime, convertedTimeArray, numTimeSteps, stationDimIndex, ensembleDimIndex, ensembles, useEnsembleIds,
                    parameterId, standardName, missingValue, scaleFactor, offSet, 0, locationId, validationWarnings);

            } else {

                //Loop over all stations:
                for (int iStation = 0; iStation < stationIds.length; ++iStation) {

                    // Every station shares the parameter id derived from the variable according to
                    // variableIdentificationMethod. The position in stationIds is also the index
                    // into the station dimension.
                    parameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
                    locationId = stationIds[iStation];

                    readValuesForSingleStation(timeSeriesContentHandler, comments, stringPropertyValues, variable,
                        forecastTime, convertedTimeArray, numTimeSteps, stationDimIndex, ensembleDimIndex, ensembles, useEnsembleIds,
                        parameterId, standardName, missingValue, scaleFactor, offSet, iStation, locationId, validationWarnings);
                }
            }

            // Raised through the header factory for any station of this variable and reported once
            // here.
            if (!validationWarnings.isEmpty()) {
                log.warn("Import.Warn: Problems during import of " + variable.getName() + " in file "
                    + netcdfDataset.getLocation() + " because " + TextUtils.join(validationWarnings, '&'));
            }
            if (log.isDebugEnabled()) {
                log.debug("Import " + variable.getName() + " finished");
            }
        }

        if (!anyTimeSeriesWanted) {
            log.info("No wanted variables found");
        }
    }

    //Read the locationId and parameterId from the Variable:
    private static Box<String, String> getLocationAndParameter(final Variable variable, final String[] stationIds) {

        // Box holds the location first and the parameter second, the opposite of the order in the
        // variable name.
        Box<String, String> locationParameterBox;
        Attribute parameterIdAttribute = variable.findAttribute("parameter_id");
        Attribute locationIdAttribute = variable.findAttribute("location_id");
        // The attributes are used only when both are present; otherwise both ids come from the
        // name.
        if (parameterIdAttribute != null && locationIdAttribute != null) {

            //If attributes already stored in netcdf file, read those:
            locationParameterBox = new Box<String, String>(
                        locationIdAttribute.getStringValue(),
                        parameterIdAttribute.getStringValue());

        } else { //Try to extract locationId and parameterId from variable name:

            // Example: the name "waterlevel_H001" splits into ["waterlevel", "H001"], giving
            // location "H001" and parameter "waterlevel".
            String[] paramAndLocId = TextUtils.split(variable.getName(), '_');
            //Exactly one underscore present in variable: extract precise locationId and parameterId:

            if (paramAndLocId.length == 2) {

                locationParameterBox = new Box<String, String>(paramAndLocId[1], paramAndLocId[0]);

            } else { //More than one underscore present in variable name: try to guess the exact locationId
                // by looking to the end of the variable name and compare to all the locationIds:

                String variableName = variable.getName();
                String locationId;
                String parameterId;
                //Loop over all the locationIds:
                for (int iStation = 0; iStation < stationIds.length; ++iStation) {

                    // Reached for zero or several underscores. For example, "water_level_ST_1"
                    // with station "ST_1" strips to "water_level_", giving parameter
                    // "water_level". A station "1" strips to "water_level_ST_", which has no
                    // trailing underscore, so it does not match. The first matching station in
                    // array order wins.
                    String locationIdX = stationIds[iStation];

                    //If the variableName ends with such locationIdX,
                    if (variableName.endsWith(locationIdX)) {

                        String varNameWithoutLoc = variableName.substring(
                            0, variableName.length() - locationIdX.length());

                        //See if this strip gives an exact split with underscore '_', and stop if so:
                        if (varNameWithoutLoc.endsWith("_")) {
                            parameterId = varNameWithoutLoc.substring(0, varNameWithoutLoc.length() - 1);
                            locationId = locationIdX;
                            return new Box<String, String>(locationId, parameterId);
                        }
                    }

                }

                //Return null if got here: not able to read locationId and parameterId, will not import this variable:
                log.warn("Skipping variable because unable to extract exact parameter and location from " +
                    "attributes or variable name: " + variable.getName() +
                    "\nNetcdf variable created without parameter id and location id attributes (older version) " +
                    "and not exactly one underscore '_' present in variable name ");
                // A null result makes parse skip the variable with the default header, or leaves
                // the ids null with a custom factory.
                return null;
            }
        }

        return locationParameterBox;
    }

    /**
     * Each row of the returned table is one string as chars; addStringProperty picks rows by index
     * per time step.
     */
    private char[][] readStringPropertyValues() throws Exception {
        Variable stringPropertyValuesVariable = netcdfFile.findVariable("string_property_values");
        char[][] stringPropertyValues = new char[0][];
        if (stringPropertyValuesVariable != null) {
            stringPropertyValues = NetcdfUtils.read1DStringValuesAs2DCharArray(stringPropertyValuesVariable);
        }
        return stringPropertyValues;
    }

    /**
     * Rows are picked by the ancillary comment ids in setComment; a missing variable gives an
     * empty table.
     */
    private char[][] readComments() throws Exception {
        Variable commentsVariable = netcdfFile.findVariable("comments");
        char[][] comments = new char[0][];
        if (commentsVariable != null) {
            comments = NetcdfUtils.read1DStringValuesAs2DCharArray(commentsVariable);
        }
        return comments;
    }

    /**
     * True only when the non_equidistant attribute exists and its string value is "true".
     */
    private static boolean isNonEquidistant(final Variable variable) {
        if (variable.findAttribute("non_equidistant") == null) {
            return false;
        }
        return TextUtils.equals(variable.findAttribute("non_equidistant").getStringValue(), "true");
    }

    private void readValuesForSingleStation(final TimeSeriesContentHandler timeSeriesContentHandler, final char[][] comments,
                                            final char[][] stringPropertyValues, final Variable variable, final long externalForecastTime, final long[] convertedTimeArray,
                                            final int numTimeSteps, final int stationDimIndex, final int ensembleDimIndex, final String[] ensembles,
                                            final boolean useEnsembleIds, final String externalParameterId, final StandardName standardName,
                                            final float missingValue, final float scaleFactor, final float offSet, final int iStation, final String locationId,
                                            final HashSet<String> warningsThrown) throws Exception {

        // Series not wanted are rejected here, before any header is built or data is read.
        if (isLocationAndParameterWanted(locationId, externalParameterId)) {

            // The default header is built only when there is no custom factory; with a factory it
            // stays null and the factory sets the header itself.
            DefaultTimeSeriesHeader header = null;
            if (timeSeriesHeaderFactory == null) {

                header = new DefaultTimeSeriesHeader();
                // With no real station the location is left unset, so the header is keyed by
                // parameter only.
                if (!locationId.equals(STATION_NONE)) {
                    header.setLocationId(locationId);
                }
                header.setParameterId(externalParameterId);
                header.setUnit(variable.getUnitsString());
                header.setStandardName(standardName);
                if (externalForecastTime != Long.MIN_VALUE) {
                    header.setForecastTime(externalForecastTime);
                }
            }

            // The list of ancillary variables is the same for every member, but their values are
            // read per station and ensemble slice.
            List<Variable> ancillaryVariableList = getAncillaryVariablesList(variable);
            // If no ensemble available: read time series directly. Otherwise read all the ensembles:
            if (ensembleDimIndex == -1) {

                //If custom time series header is needed, then use timeSeriesHeaderFactory:
                if (timeSeriesHeaderFactory != null) {
                    // A false result means the factory declined this series, so nothing is read.
                    final boolean added = timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(
                        timeSeriesContentHandler, variable, iStation, -1, externalForecastTime,
                        externalParameterId, locationId, warningsThrown);
                    if (!added) {
                        return;
                    }
                } else {
                    // The handler decides on the current header; values are read only when some
                    // time can still be accepted.
                    timeSeriesContentHandler.setNewTimeSeriesHeader(header);

                    // Skip reading the values when the header is rejected for all times:
                    if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                        return;
                    }
                }

                // -1 as the ensemble index means no ensemble slice is taken.
                float[] netcdfData = NetcdfUtils.readValues(variable, stationDimIndex, ensembleDimIndex, iStation, -1);
                Map<Variable, Object> ancillaryMap = getAncillaryValuesMap(stationDimIndex, ensembleDimIndex,
                    iStation, -1, ancillaryVariableList);

                // A length mismatch skips this station so setValues never indexes past the time
                // array.
                if (netcdfData.length != numTimeSteps) {
                    log.error("Variable " + variable.getName() + ", station " + locationId + ":  number of times read " + netcdfData.length + ",  expected " + numTimeSteps);
                    return;
                }

                //Store the scalar time series values:
                setValues(timeSeriesContentHandler, convertedTimeArray, netcdfData, missingValue, scaleFactor, offSet,
                    comments, stringPropertyValues, ancillaryMap);

                return;
            }

            //Loop over all ensembles:
            for (int iEnsemble = 0; iEnsemble < ensembles.length; ++iEnsemble) {

                //If custom time series header is needed, then use timeSeriesHeaderFactory:
                if (timeSeriesHeaderFactory != null) {
                    // A declined member returns from the method, so the remaining members of this
                    // station are skipped too. A length mismatch below only skips the one member.
                    final boolean added = timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(
                        timeSeriesContentHandler, variable, iStation, iEnsemble, externalForecastTime,
                        externalParameterId, locationId, warningsThrown);
                    if (!added) {
                        return;
                    }
                } else {
                    // One header object is reused and changed for each member, so it is set on the
                    // handler again every iteration.
                    assert header != null;

                    if (useEnsembleIds) {
                        header.setEnsembleMemberId(ensembles[iEnsemble]);
                    } else {
                        // With an INT ensemble variable, the strings are the ones
                        // readEnsembleDimension built from its int values, so they parse back to
                        // the member index.
                        header.setEnsembleMemberIndex(Integer.parseInt(ensembles[iEnsemble]));
                    }
                    timeSeriesContentHandler.setNewTimeSeriesHeader(header);
                }

                float[] netcdfData = NetcdfUtils.readValues(variable, stationDimIndex, ensembleDimIndex, iStation,
                    iEnsemble);

                // Unlike the single-series path, a bad member is skipped with continue and the
                // remaining members are still read.
                if (netcdfData.length != numTimeSteps) {
                    log.error("Variable " + variable.getName() + ", station " + locationId +
                        ", ensemble index " + iEnsemble + ":  number of times read " + netcdfData.length + ",  expected " + numTimeSteps);
                    continue;
                }

                Map<Variable, Object> ancillaryMap = getAncillaryValuesMap(stationDimIndex, ensembleDimIndex,
                    iStation, iEnsemble, ancillaryVariableList);

                //Store the scalar time series values:
                setValues(timeSeriesContentHandler, convertedTimeArray, netcdfData, missingValue, scaleFactor, offSet,
                    comments, stringPropertyValues, ancillaryMap);
            }
        }
    }

    /**
     * Sorts ancillary variables by name suffix: "_status_flag" gives flags, "_comment_id" gives
     * comment ids, and anything else is read by its property_type attribute. setAncillaryValues
     * later casts the stored arrays by the same rules, so both methods must stay in step.
     */
    private static Map<Variable, Object> getAncillaryValuesMap(int stationDimIndex, int ensembleDimIndex, int stationIndex, int ensembleIndex, List<Variable> ancillaryVariableList) throws Exception {
        Map<Variable, Object> ancillaryValuesMap = new HashMap<Variable, Object>();
        for (Variable ancilVar : ancillaryVariableList) {
            String ancilVarName = ancilVar.getName();

            if (ancilVarName.endsWith("_status_flag")) {
                ancillaryValuesMap.put(ancilVar,
                    NetcdfUtils.readFlags(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));

            } else if (ancilVarName.endsWith("_comment_id")) {
                ancillaryValuesMap.put(ancilVar,
                    NetcdfUtils.readCommentIds(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
            } else {
                // Without a property_type the variable gets no map entry, so setAncillaryValues
                // never sees it.
                Attribute propertyType = ancilVar.findAttributeIgnoreCase("property_type");
                if (propertyType == null) {
                    if (log.isInfoEnabled()) {
                        log.info("Skipping ancillary variable " + ancilVarName + " because type unspecified");
                    }
                } else {
                    putPropertyValues(stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex, ancillaryValuesMap, ancilVar, ancilVarName,
                        propertyType);
                }
            }
        }
        return ancillaryValuesMap;
    }

    private static void putPropertyValues(int stationDimIndex, int ensembleDimIndex, int stationIndex, int ensembleIndex, Map<Variable, Object> valuesMap, Variable ancilVar, String ancilVarName,
                                          Attribute propertyType) throws Exception {
        // The type name is lower-cased, so "INT" and "int" select the same reader.
        String propertyTypeString = propertyType.getStringValue().toLowerCase();
        switch (propertyTypeString) {
            case "int":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readIntProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            case "float":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readFloatProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            case "double":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readDoubleProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            case "boolean":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readBooleanProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            // String properties are stored as int indices into the string_property_values table
            // and resolved in addStringProperty.
            case "string":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readIntProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            // Date-time properties are read as doubles and converted to long milliseconds in
            // addProperty.
            case "datetime":
                valuesMap.put(ancilVar,
                    NetcdfUtils.readDoubleProperties(ancilVar, stationDimIndex, ensembleDimIndex, stationIndex, ensembleIndex));
                break;
            // An unknown type puts nothing in the map, so no property is produced for that
            // variable.
            default:
                if (log.isInfoEnabled()) {
                    log.info("Skipping ancillary variable " + ancilVarName + " because type " + propertyTypeString + " unknown");
                }
                break;
        }
    }

    /**
     * Parses the space-separated ancillary_variables attribute. For example, "h_status_flag
     * h_comment_id" gives two names, each kept only if NetcdfUtils accepts it as an ancillary time
     * series variable name.
     */
    private List<Variable> getAncillaryVariablesList(Variable wantedVariable) {
        Attribute ancillaryVariables = wantedVariable.findAttribute("ancillary_variables");
        List<Variable> variableList = new ArrayList<Variable>();
        // No attribute means an empty list, so getAncillaryValuesMap returns an empty map and only
        // values are set.
        if (ancillaryVariables == null) {
            return variableList;
        }

        String ancillaryVariablesValue = (String) ancillaryVariables.getValue(0);
        String[] stringAV = TextUtils.split(ancillaryVariablesValue, ' ');

        for (String av : stringAV) {
            if (NetcdfUtils.isAncillaryTimeSeriesVariableName(av)) {
                variableList.add(netcdfFile.findVariable(av));
            }
        }

        return variableList;
    }

    /**
     * The loop runs over values.length, which the callers have checked equals the length of
     * convertedTimeArray. The time is set before the rejection check because the handler judges
     * the current time. applyCurrentFields commits the time, value, flag, comment and properties
     * set for that step.
     */
    private static void setValues(final TimeSeriesContentHandler timeSeriesContentHandler, final long[] convertedTimeArray,
                                  final float[] values, final float missingValue, final float scaleFactor,
                                  final float offSet, final char[][] commentsVariable, final char[][] stringPropertyValues,
                                  final Map<Variable, Object> ancillaryValuesMap) {

        for (int timeIndex = 0; timeIndex < values.length; ++timeIndex) {

            timeSeriesContentHandler.setTime(convertedTimeArray[timeIndex]);

            // Rejected times are skipped before any value or ancillary data is set for them.
            if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;

            float value = values[timeIndex];
            // Missing values are compared raw, before scaling. For example, raw 120 with scale
            // 0.01 and offset 2 gives 3.2. If missingValue is NaN the test never matches, but a
            // NaN raw value stays NaN after scaling.
            if (value != missingValue) {
                value = value * scaleFactor + offSet;
            } else {
                value = Float.NaN;
            }

            setAncillaryValues(timeSeriesContentHandler, commentsVariable, stringPropertyValues, ancillaryValuesMap,
                timeIndex);

            timeSeriesContentHandler.setValue(value);

            timeSeriesContentHandler.applyCurrentFields();
        }
    }

    private static void setAncillaryValues(TimeSeriesContentHandler timeSeriesContentHandler, char[][] commentsVariable,
                                           char[][] stringPropertyValues, Map<Variable, Object> valuesMap, int timeIndex) {
        // A new builder for each time step, so properties never carry over from one step to the
        // next.
        Properties.Builder builder = new Properties.Builder();

        for (Map.Entry<Variable, Object> entry : valuesMap.entrySet()) {
            Variable ancilVar = entry.getKey();
            String ancilVarName = ancilVar.getName();

            if (ancilVarName.endsWith("_status_flag")) {
                // The array here is the byte[] that readFlags returned for this slice.
                timeSeriesContentHandler.setFlag(((byte[]) entry.getValue())[timeIndex]);
            } else if (ancilVarName.endsWith("_comment_id")) {
                setComment(timeSeriesContentHandler, commentsVariable, timeIndex, entry.getValue());

            } else {
                Attribute propertyType = ancilVar.findAttributeIgnoreCase("property_type");
                if (propertyType == null) {
                    if (log.isInfoEnabled()) {
                        log.info("Skipping ancillary variable " + ancilVarName + " because type unspecified");
                    }
                } else {
                    addProperty(stringPropertyValues, timeIndex, ancilVar, builder, entry, propertyType);
                }
            }
        }
        // Properties are set on the handler only when at least one was added, since an empty build
        // returns Properties.NONE.
        Properties properties = builder.build();
        if (properties != Properties.NONE) {
            timeSeriesContentHandler.setProperties(properties);
        }
    }

    private static void addProperty(char[][] stringPropertyValues, int timeIndex, Variable ancilVar, Properties.Builder builder, Map.Entry<Variable, Object> entry, Attribute propertyType) {
        // Properties are stored under the name in the variable's property_key attribute.
        String propertyKey = ancilVar.findAttributeIgnoreCase("property_key").getStringValue();

        String propertyTypeString = propertyType.getStringValue().toLowerCase();
        switch (propertyTypeString) {
            case "int":
                int intValue = ((int[]) entry.getValue())[timeIndex];
                // -999 marks a missing int property, and NaN marks a missing float, double or
                // date-time; missing ones are simply not added.
                if (intValue == -999) {
                    return;
                }
                builder.addInt(propertyKey, intValue);
                break;
            case "float":
                float floatValue = ((float[]) entry.getValue())[timeIndex];
                if (Float.isNaN(floatValue)) {
                    return;
                }
                builder.addFloat(propertyKey, floatValue);
                break;
            case "double":
                double doubleValue = ((double[]) entry.getValue())[timeIndex];
                if (Double.isNaN(doubleValue)) {
                    return;
                }
                builder.addDouble(propertyKey, doubleValue);
                break;
            case "boolean":
                byte byteValue = ((byte[]) entry.getValue())[timeIndex];
                // -1 marks a missing boolean; 1 is true and any other byte is false.
                if (byteValue == (byte) -1) break;
                if (byteValue == (byte) 1) {
                    builder.addBoolean(propertyKey, true);
                } else {
                    builder.addBoolean(propertyKey, false);
                }
                break;
            case "string":
                addStringProperty(stringPropertyValues, timeIndex, builder, entry.getValue(), propertyKey);
                break;
            case "datetime":
                double dateTimeDouble = ((double[]) entry.getValue())[timeIndex];
                if (Double.isNaN(dateTimeDouble)) {
                    return;
                }
                // The cast to long drops any fractional milliseconds.
                builder.addDateTime(propertyKey, (long) dateTimeDouble);
                break;
            default:
                if (log.isInfoEnabled()) {
                    log.info("Skipping ancillary variable " + ancilVar.getName() + " because type " + propertyTypeString + " unknown");
                }
                break;
        }
    }

    private static void setComment(TimeSeriesContentHandler timeSeriesContentHandler, char[][] commentsVariable,
                                   int timeIndex, Object values) {
        // Ids select rows of the comments table; a negative id means no comment for this step.
        int[] commentIds = (int[]) values;
        StringBuilder buffer = new StringBuilder(10);
        if (commentsVariable != null && commentIds != null) {
            int commentId = commentIds[timeIndex];
            if (commentId < 0) {
                return;
            }
            char[] chars = commentsVariable[commentId];
            // Zero chars are padding in the fixed-width row and are dropped. For example, the row
            // ['o','k',0,0] gives "ok".
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] != 0) {
                    buffer.append(Character.toString(chars[j]));
                }
            }
            timeSeriesContentHandler.setComment(buffer.toString());
        }
    }

    private static void addStringProperty(char[][] stringPropertyValues, int timeIndex, Properties.Builder builder, Object values, String key) {
        // Indices select rows of the string_property_values table; -999 marks no value, with the
        // same zero-char padding removed as for comments.
        int[] stringIndices = (int[]) values;
        StringBuilder buffer = new StringBuilder(10);
        if (stringPropertyValues != null && stringIndices != null) {
            int stringIndex = stringIndices[timeIndex];
            if (stringIndex == -999) {
                return;
            }
            for (int j = 0; j < stringPropertyValues[stringIndex].length; j++) {
                if (stringPropertyValues[stringIndex][j] != 0) {
                    buffer.append(Character.toString(stringPropertyValues[stringIndex][j]));
                }
            }
            builder.addString(key, buffer.toString());
        }
    }

    /**
     * Reads the whole time variable as doubles and converts each to epoch milliseconds through its
     * unit. A null variable gives an empty array, and an unreadable unit throws an IOException
     * that aborts the whole parse.
     */
    private long[] readTimes(final Variable timeVariable) throws IOException {

        long[] convertedTimes = new long[0];
        if (timeVariable != null) {

            Array timeArray = timeVariable.read();
            double[] times = (double[]) timeArray.get1DJavaArray(Double.class);
            convertedTimes = new long[times.length];

            // The unit string must name a unit and an origin, as the exception message shows.
            DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
            if(dateUnit==null)throw new IOException(
                    "Invalid date time unit string has been coded in the file: '" + timeVariable.getUnitsString() + "'.  Unit string should be for example: 'seconds since 2012-01-30 00:00:00'");


            for (int n = 0; n < times.length; n++) {
                Date date = makeDate(dateUnit, times[n]);
                if (date != null) {
                    convertedTimes[n] = date.getTime();
                } else {
                    convertedTimes[n] = 0;
                }
            }
        }

        return convertedTimes;
    }

    /**
     * NaN maps to currentReferenceTime itself; a unit without an origin counts from
     * currentReferenceTime. For example, with an hours unit, 1.5 gives 5400 seconds, which is
     * origin plus 5,400,000 ms, truncated by the long cast.
     */
    private Date makeDate(final DateUnit dateUnit, final double val) {
        if (Double.isNaN(val)) return new Date(currentReferenceTime);

        final double secs = dateUnit.getTimeUnit().getValueInSeconds(val);
        if (dateUnit.getDateOrigin() == null) return new Date(currentReferenceTime + (long) (1000 * secs));
        else return new Date(dateUnit.getDateOrigin().getTime() + (long) (1000 * secs));
    }

    private boolean isLocationAndParameterWanted(final String locationId, final String parameterId) {
        // An empty wanted map means every location and parameter is imported. Without a location
        // id (custom header factory, ids not found) the factory gets the variable.
        if (wantedHeadersMap.isEmpty() || locationId == null) return true;

        Iterator<TimeSeriesHeader> iter = wantedHeadersMap.values().iterator();
        while (iter.hasNext()) {
            // Assumes every value in wantedHeadersMap is a DefaultTimeSeriesHeader. Without a real
            // station only the parameter has to match; otherwise both parameter and location must
            // match the same wanted header.
            DefaultTimeSeriesHeader wantedHeader = (DefaultTimeSeriesHeader) iter.next();
            if (locationId.equals(STATION_NONE) && wantedHeader.parameterIdEquals(parameterId)) return true;
            if (wantedHeader.parameterIdEquals(parameterId)) {
                if (wantedHeader.locationIdEquals(locationId)) return true;
            }
        }
        // Reached only when no wanted header matches.
        return false;
    }

    /**
     * STRING, LONG and INT member values become the ensemble strings. Any other type gives the
     * indices "0" to "n-1", one per element of the variable.
     */
    private static String[] readEnsembleDimension(final Variable dimension) throws IOException {
        DataType dataType = dimension.getDataType();
        Array array = dimension.read();
        if (dataType == DataType.STRING) {
            return (String[]) array.get1DJavaArray(String.class);
        } else if (dataType == DataType.LONG) {
            long[] longRes = (long[]) array.get1DJavaArray(long.class);
            return LongArrayUtils.toStringArray(longRes);
        } else if (dataType == DataType.INT) {
            int[] intRes = (int[]) array.get1DJavaArray(int.class);
            return IntArrayUtils.toStringArray(intRes);
        }
        log.debug("Not supported dimension data type : " + dataType.toString() +
            ". Ensembles index will be set while importing the series");
        String[] res = new String[(int) array.getSize()];
        for (int i = 0; i < res.length; i++) {
            res[i] = String.valueOf(i);
        }
        return res;
    }

    /**
     * The station dimension is taken to be the first dimension of the time series id variable.
     * Null when that variable is absent or scalar, which disables station slicing.
     */
    private static String findStationDimensionName(final NetcdfFile netcdfFile) {
        Variable stationVariable = NetcdfUtils.getTimeSeriesIdVariable(netcdfFile);
        if (stationVariable == null) return null;

        if (stationVariable.getDimensions().size() < 1) return null;

        return stationVariable.getDimension(0).getName();
    }
}
