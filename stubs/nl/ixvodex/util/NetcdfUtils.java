// Stand-in for the host library's NetcdfUtils: finding variables, dimensions and coordinates of CF NetCDF files
// and reading times, values, flags and grids from them, with netcdf-java 4.2.
package nl.ixvodex.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.NonGeoReferencedGridGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.StandardName;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.CoordinateAxis;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.dt.GridCoordSystem;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.units.DateUnit;
import ucar.nc2.util.net.HttpClientManager;

public final class NetcdfUtils {
    public static final String[] ALLOWED_LATITUDE_UNITS = {"degrees_north", "degree_north", "degree_N", "degrees_N", "degreeN", "degreesN"};
    public static final String[] ALLOWED_LONGITUDE_UNITS = {"degrees_east", "degree_east", "degree_E", "degrees_E", "degreeE", "degreesE"};
    public static final String[] X_DIMENSION_NAMES = {"x", "lon", "longitude", "nx", "ni", "xc", "rlon"};
    public static final String[] Y_DIMENSION_NAMES = {"y", "lat", "latitude", "ny", "nj", "yc", "rlat"};
    public static final String[] TIME_VARIABLE_NAMES = {"time", "times", "valid_time"};

    /** Property that says how a variable is identified: variable_name (default), standard_name or long_name. */
    public static final String VARIABLE_IDENTIFICATION_METHOD_KEY = "variable_identification_method";
    private static final String[] VARIABLE_IDENTIFICATION_METHODS = {"variable_name", "standard_name", "long_name"};

    private NetcdfUtils() {
    }

    // ---------------------------------------------------------------- attributes and identification

    public static String getAttributeStringValue(Variable variable, String name) {
        Attribute attribute = variable.findAttributeIgnoreCase(name);
        if (attribute == null) return null;
        if (attribute.isString()) return attribute.getStringValue();
        Number number = attribute.getNumericValue();
        return number == null ? null : number.toString();
    }

    public static StandardName getStandardName(Variable variable) {
        String id = getAttributeStringValue(variable, "standard_name");
        if (id == null || id.trim().isEmpty()) return null;
        return new StandardName(id.trim());
    }

    public static int getVariableIdentificationMethod(Properties properties) {
        if (properties == null) return 0;
        String method = properties.getString(VARIABLE_IDENTIFICATION_METHOD_KEY, VARIABLE_IDENTIFICATION_METHODS[0]);
        for (int i = 0; i < VARIABLE_IDENTIFICATION_METHODS.length; i++) {
            if (VARIABLE_IDENTIFICATION_METHODS[i].equalsIgnoreCase(method.trim())) return i;
        }
        throw new IllegalArgumentException("Property " + VARIABLE_IDENTIFICATION_METHOD_KEY + " is " + method + ", not one of " + Arrays.toString(VARIABLE_IDENTIFICATION_METHODS));
    }

    /**
     * The id of a variable by the identification method: 0 its name, 1 its standard_name, 2 its long_name; a
     * variable without the attribute is known by its name.
     */
    public static String getExternalParameterId(Variable variable, int variableIdentificationMethod) {
        String res = null;
        if (variableIdentificationMethod == 1) res = getAttributeStringValue(variable, "standard_name");
        else if (variableIdentificationMethod == 2) res = getAttributeStringValue(variable, "long_name");
        return res == null || res.trim().isEmpty() ? variable.getName() : res.trim();
    }

    public static Variable findVariableByExternalParameterId(NetcdfFile netcdfFile, String externalParameterId, int variableIdentificationMethod) {
        for (Variable variable : netcdfFile.getVariables()) {
            if (getExternalParameterId(variable, variableIdentificationMethod).equals(externalParameterId)) return variable;
        }
        return null;
    }

    // ---------------------------------------------------------------- missing values and packing

    /** The _FillValue, else the missing_value, else NaN. */
    public static float getMissingValueFloat(Variable variable) {
        Attribute attribute = variable.findAttribute("_FillValue");
        if (attribute == null) attribute = variable.findAttribute("missing_value");
        if (attribute == null || attribute.getNumericValue() == null) return Float.NaN;
        return attribute.getNumericValue().floatValue();
    }

    public static double getMissingValueDoubleForVariableName(NetcdfFile netcdfFile, String variableName) {
        Variable variable = netcdfFile.findVariable(variableName);
        if (variable == null) return Double.NaN;
        Attribute attribute = variable.findAttribute("_FillValue");
        if (attribute == null) attribute = variable.findAttribute("missing_value");
        if (attribute == null || attribute.getNumericValue() == null) return Double.NaN;
        return attribute.getNumericValue().doubleValue();
    }

    /**
     * The scale_factor of a raw variable; 1 for a variable that an enhanced dataset already unpacks.
     */
    public static float getScaleFactor(Variable variable) {
        if (isUnpacked(variable)) return 1f;
        Attribute attribute = variable.findAttribute("scale_factor");
        if (attribute == null || attribute.getNumericValue() == null) return 1f;
        return attribute.getNumericValue().floatValue();
    }

    /**
     * The add_offset of a raw variable; 0 for a variable that an enhanced dataset already unpacks.
     */
    public static float getOffSet(Variable variable) {
        if (isUnpacked(variable)) return 0f;
        Attribute attribute = variable.findAttribute("add_offset");
        if (attribute == null || attribute.getNumericValue() == null) return 0f;
        return attribute.getNumericValue().floatValue();
    }

    private static boolean isUnpacked(Variable variable) {
        return variable instanceof VariableDS && ((VariableDS) variable).hasScaleOffset();
    }

    /** In place: the missing value becomes NaN, other values value * scaleFactor + offSet. */
    public static void convertFloatValuesFromNetcdf(float[] values, float missingValue, float scaleFactor, float offSet) {
        for (int i = 0; i < values.length; i++) {
            float value = values[i];
            values[i] = value == missingValue ? Float.NaN : value * scaleFactor + offSet;
        }
    }

    // ---------------------------------------------------------------- dimensions

    public static int[] createOrigin(Variable variable) {
        return new int[variable.getRank()];
    }

    public static boolean hasDimensionName(Variable variable, String dimensionName) {
        return findDimensionIndex(variable, new String[]{dimensionName}) != -1;
    }

    /** Index of the first dimension of the variable named (ignoring case) one of the names, or -1. */
    public static int findDimensionIndex(Variable variable, String[] names) {
        List<Dimension> dimensions = variable.getDimensions();
        for (int i = 0; i < dimensions.size(); i++) {
            String name = dimensions.get(i).getName();
            for (String wanted : names) {
                if (wanted != null && wanted.equalsIgnoreCase(name)) return i;
            }
        }
        return -1;
    }

    public static int findDimensionByPrefix(Variable variable, String prefix) {
        List<Dimension> dimensions = variable.getDimensions();
        for (int i = 0; i < dimensions.size(); i++) {
            String name = dimensions.get(i).getName();
            if (name != null && name.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** The coordinate variable of a dimension of the variable, or null. */
    private static Variable findDimensionVariable(Variable variable, int dimensionIndex) {
        if (dimensionIndex < 0 || dimensionIndex >= variable.getRank()) return null;
        Dimension dimension = variable.getDimension(dimensionIndex);
        if (dimension.getName() == null) return null;
        Variable res = variable.getParentGroup().findVariable(dimension.getName());
        if (res == null || res.getRank() != 1 || !res.getDimension(0).getName().equals(dimension.getName())) return null;
        return res;
    }

    public static int findTimeDimensionIndex(Variable variable) {
        for (int i = 0; i < variable.getRank(); i++) {
            if (isTimeVariable(findDimensionVariable(variable, i))) return i;
        }
        return -1;
    }

    public static int findZDimensionIndex(Variable variable) {
        for (int i = 0; i < variable.getRank(); i++) {
            if (isZVariable(findDimensionVariable(variable, i))) return i;
        }
        return -1;
    }

    public static int findEnsembleDimensionIndex(Variable variable) {
        for (int i = 0; i < variable.getRank(); i++) {
            Variable dimensionVariable = findDimensionVariable(variable, i);
            if (dimensionVariable == null) continue;
            String axis = getAttributeStringValue(dimensionVariable, "_CoordinateAxisType");
            String standardName = getAttributeStringValue(dimensionVariable, "standard_name");
            if ("Ensemble".equalsIgnoreCase(axis) || "realization".equalsIgnoreCase(standardName)) return i;
        }
        return -1;
    }

    /**
     * The coordinate variable of the dimension at the index, when it is an axis of the type (or says nothing of its
     * type); null otherwise.
     */
    public static Variable getDimensionVariable(NetcdfDataset dataset, Variable variable, AxisType axisType, int dimensionIndex) {
        Variable res = findDimensionVariable(variable, dimensionIndex);
        if (res == null) return null;
        Variable inDataset = dataset.findVariable(res.getName());
        if (inDataset != null) res = inDataset;
        if (res instanceof CoordinateAxis && ((CoordinateAxis) res).getAxisType() != null) {
            return isOfAxisType(((CoordinateAxis) res).getAxisType(), axisType) ? res : null;
        }
        return isOfAxisType(guessAxisType(res), axisType) || guessAxisType(res) == null ? res : null;
    }

    /** The axis of the grid for the dimension at the index, when it is of the type; null otherwise. */
    public static Variable getDimensionVariable(NetcdfDataset dataset, GridDatatype gridDatatype, AxisType axisType, int dimensionIndex) {
        if (dimensionIndex < 0) return null;
        String dimensionName = gridDatatype.getDimension(dimensionIndex).getName();
        GridCoordSystem coordinateSystem = gridDatatype.getCoordinateSystem();
        for (CoordinateAxis axis : coordinateSystem.getCoordinateAxes()) {
            if (axis.getRank() != 1 || !axis.getDimension(0).getName().equals(dimensionName)) continue;
            if (axis.getAxisType() == null || isOfAxisType(axis.getAxisType(), axisType)) return axis;
        }
        return null;
    }

    private static boolean isOfAxisType(AxisType actual, AxisType wanted) {
        if (actual == wanted) return true;
        if (wanted == AxisType.GeoZ) return actual == AxisType.Height || actual == AxisType.Pressure;
        if (wanted == AxisType.Time) return actual == AxisType.RunTime;
        return false;
    }

    private static AxisType guessAxisType(Variable variable) {
        if (isTimeVariable(variable)) return AxisType.Time;
        if (isZVariable(variable)) return AxisType.GeoZ;
        String units = variable.getUnitsString();
        if (units != null && contains(ALLOWED_LATITUDE_UNITS, units)) return AxisType.Lat;
        if (units != null && contains(ALLOWED_LONGITUDE_UNITS, units)) return AxisType.Lon;
        String standardName = getAttributeStringValue(variable, "standard_name");
        if ("latitude".equals(standardName)) return AxisType.Lat;
        if ("longitude".equals(standardName)) return AxisType.Lon;
        return null;
    }

    private static boolean contains(String[] array, String text) {
        for (String s : array) {
            if (s.equalsIgnoreCase(text.trim())) return true;
        }
        return false;
    }

    /** The 1D variable on one of the variable's dimensions with the standard_name, or null. */
    public static Variable findDimensionByStandardName(NetcdfFile netcdfFile, Variable variable, String standardName) {
        for (Variable candidate : netcdfFile.getVariables()) {
            if (candidate.getRank() != 1 || !hasDimensionName(variable, candidate.getDimension(0).getName())) continue;
            if (standardName.equals(getAttributeStringValue(candidate, "standard_name"))) return candidate;
        }
        return null;
    }

    /** The 1D variable on the first dimension of the variable whose name starts with the prefix, or null. */
    public static Variable findVariableByDimensionPrefix(NetcdfFile netcdfFile, Variable variable, String prefix) {
        int index = findDimensionByPrefix(variable, prefix);
        if (index == -1) return null;
        String dimensionName = variable.getDimension(index).getName();
        Variable res = netcdfFile.findVariable(dimensionName);
        if (res != null && res.getRank() == 1) return res;
        for (Variable candidate : netcdfFile.getVariables()) {
            if (candidate.getRank() == 1 && candidate.getDimension(0).getName().equals(dimensionName)) return candidate;
        }
        return null;
    }

    public static Variable findVariableByPrefix(NetcdfFile netcdfFile, String[] prefixes) {
        for (Variable variable : netcdfFile.getVariables()) {
            for (String prefix : prefixes) {
                if (variable.getName().startsWith(prefix)) return variable;
            }
        }
        return null;
    }

    public static Variable findVariableByStandardNameAndVariableName(NetcdfFile netcdfFile, String standardName, String[] variableNames) {
        for (Variable variable : netcdfFile.getVariables()) {
            if (standardName.equals(getAttributeStringValue(variable, "standard_name"))) return variable;
        }
        for (String name : variableNames) {
            Variable variable = netcdfFile.findVariable(name);
            if (variable != null) return variable;
        }
        return null;
    }

    private static Variable find1DVariableOnDimensionOf(Variable variable, NetcdfFile netcdfFile, VariableTest test) {
        for (Variable candidate : netcdfFile.getVariables()) {
            if (candidate.getRank() != 1) continue;
            if (!hasDimensionName(variable, candidate.getDimension(0).getName())) continue;
            if (test.accept(candidate)) return candidate;
        }
        return null;
    }

    private interface VariableTest {
        boolean accept(Variable variable);
    }

    public static Variable findVariable1DByDimensionAndUnitForVariable(Variable variable, NetcdfFile netcdfFile, String[] units) {
        return find1DVariableOnDimensionOf(variable, netcdfFile, v -> v.getUnitsString() != null && contains(units, v.getUnitsString()));
    }

    public static Variable findVariable1DByDimensionAndStandardNameForVariable(Variable variable, NetcdfFile netcdfFile, String standardName) {
        return find1DVariableOnDimensionOf(variable, netcdfFile, v -> standardName.equals(getAttributeStringValue(v, "standard_name")));
    }

    public static Variable findVariable1DByDimensionAndVariableNameForVariable(Variable variable, NetcdfFile netcdfFile, String variableName) {
        return find1DVariableOnDimensionOf(variable, netcdfFile, v -> v.getName().equals(variableName));
    }

    /** The 1D wave direction variable on a dimension of the variable (standard_name or name with "direction"). */
    public static Variable findDirectionVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
        return find1DVariableOnDimensionOf(variable, netcdfFile, v -> nameOrStandardNameContains(v, "direction"));
    }

    /** The 1D frequency variable on a dimension of the variable (standard_name or name with "frequency"). */
    public static Variable findFrequencyVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
        return find1DVariableOnDimensionOf(variable, netcdfFile, v -> nameOrStandardNameContains(v, "frequency"));
    }

    public static Variable getFrequencyVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
        return findFrequencyVariableForVariable(variable, netcdfFile);
    }

    private static boolean nameOrStandardNameContains(Variable variable, String part) {
        String standardName = getAttributeStringValue(variable, "standard_name");
        return variable.getName().toLowerCase().contains(part) || (standardName != null && standardName.toLowerCase().contains(part));
    }

    public static Variable getLatitudeCoordinateVariable(NetcdfFile netcdfFile, String[] variableNames) {
        return getCoordinateVariable(netcdfFile, variableNames, ALLOWED_LATITUDE_UNITS, "latitude");
    }

    public static Variable getLongitudeCoordinateVariable(NetcdfFile netcdfFile, String[] variableNames) {
        return getCoordinateVariable(netcdfFile, variableNames, ALLOWED_LONGITUDE_UNITS, "longitude");
    }

    private static Variable getCoordinateVariable(NetcdfFile netcdfFile, String[] variableNames, String[] units, String standardName) {
        for (String name : variableNames) {
            Variable variable = netcdfFile.findVariable(name);
            if (variable == null) continue;
            if (variable.getUnitsString() != null && contains(units, variable.getUnitsString())) return variable;
            if (standardName.equals(getAttributeStringValue(variable, "standard_name"))) return variable;
        }
        return null;
    }

    // ---------------------------------------------------------------- kinds of variables

    /** Named in the ancillary_variables attribute of another variable. */
    public static boolean isAncillaryVariable(NetcdfFile netcdfFile, Variable variable) {
        for (Variable other : netcdfFile.getVariables()) {
            String ancillaries = getAttributeStringValue(other, "ancillary_variables");
            if (ancillaries == null) continue;
            for (String name : ancillaries.trim().split("\\s+")) {
                if (name.equals(variable.getName())) return true;
            }
        }
        return false;
    }

    /** A name in an ancillary_variables attribute that names a variable to read along (not blank). */
    public static boolean isAncillaryTimeSeriesVariableName(String name) {
        return name != null && !name.trim().isEmpty();
    }

    public static boolean isCoordinateAxis(Variable variable) {
        return variable instanceof CoordinateAxis || variable.isCoordinateVariable();
    }

    /** A numeric variable, no coordinate, with an x and a y dimension. */
    public static boolean isPlottableVariable(Variable variable) {
        if (isCoordinateAxis(variable) || !variable.getDataType().isNumeric()) return false;
        return findDimensionIndex(variable, X_DIMENSION_NAMES) != -1 && findDimensionIndex(variable, Y_DIMENSION_NAMES) != -1;
    }

    /** Coordinates that are 1D (or none) make a rectangular grid; 2D coordinates a curvilinear one. */
    public static boolean isGridRectangular(Variable yVariable) {
        return yVariable == null || yVariable.getRank() <= 1;
    }

    private static boolean isTimeVariable(Variable variable) {
        if (variable == null) return false;
        if ("time".equals(getAttributeStringValue(variable, "standard_name"))) return true;
        if ("T".equalsIgnoreCase(getAttributeStringValue(variable, "axis"))) return true;
        String units = variable.getUnitsString();
        return units != null && units.contains(" since ") && readTimeUnit(variable) != null;
    }

    private static boolean isZVariable(Variable variable) {
        if (variable == null) return false;
        if ("Z".equalsIgnoreCase(getAttributeStringValue(variable, "axis"))) return true;
        if (variable.findAttributeIgnoreCase("positive") != null) return true;
        String standardName = getAttributeStringValue(variable, "standard_name");
        return standardName != null && (standardName.equals("depth") || standardName.equals("height") || standardName.equals("altitude")
                || standardName.equals("air_pressure") || standardName.startsWith("model_level_number"));
    }

    /**
     * The time coordinate of the variable: a variable named in its coordinates attribute or the coordinate
     * variable of one of its dimensions that holds times; null when it has none.
     */
    public static Variable getTimeVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
        String coordinates = getAttributeStringValue(variable, "coordinates");
        if (coordinates != null) {
            for (String name : coordinates.trim().split("\\s+")) {
                Variable candidate = netcdfFile.findVariable(name);
                if (candidate != null && candidate.getRank() == 1 && hasDimensionName(variable, candidate.getDimension(0).getName()) && isTimeVariable(candidate)) return candidate;
            }
        }
        for (int i = 0; i < variable.getRank(); i++) {
            Variable candidate = netcdfFile.findVariable(variable.getDimension(i).getName());
            if (candidate != null && candidate != variable && candidate.getRank() == 1 && isTimeVariable(candidate)) return candidate;
        }
        return null;
    }

    public static Variable getZVariableForVariable(Variable variable, NetcdfFile netcdfFile) {
        for (int i = 0; i < variable.getRank(); i++) {
            Variable candidate = netcdfFile.findVariable(variable.getDimension(i).getName());
            if (candidate != null && candidate != variable && candidate.getRank() == 1 && isZVariable(candidate)) return candidate;
        }
        return null;
    }

    public static double[] readZCoordinates(Variable zVariable) throws IOException {
        Array array = zVariable.read();
        if (array == null || array.getSize() == 0) return null;
        return (double[]) array.get1DJavaArray(Double.class);
    }

    /**
     * The variable that holds the station ids: the one with cf_role timeseries_id, else one named station_id.
     */
    public static Variable getTimeSeriesIdVariable(NetcdfFile netcdfFile) {
        for (Variable variable : netcdfFile.getVariables()) {
            if ("timeseries_id".equals(getAttributeStringValue(variable, "cf_role"))) return variable;
        }
        return netcdfFile.findVariable("station_id");
    }

    /** The station ids as text, trimmed; null without a station variable. */
    public static String[] readStationIds(NetcdfFile netcdfFile, Variable stationVariable) throws IOException {
        if (stationVariable == null) return null;
        if (stationVariable.getDataType() == DataType.CHAR) return read2DCharVariable(stationVariable);
        Array array = stationVariable.read();
        String[] res = new String[(int) array.getSize()];
        for (int i = 0; i < res.length; i++) res[i] = array.getObject(i).toString().trim();
        return res;
    }

    // ---------------------------------------------------------------- times

    /** The DateUnit of the units of a time variable, or null when they are no "unit since date". */
    public static DateUnit readTimeUnit(Variable timeVariable) {
        String units = timeVariable.getUnitsString();
        if (units == null) return null;
        try {
            DateUnit res = new DateUnit(units.trim());
            return res.getDateOrigin() == null ? null : res;
        } catch (Exception e) {
            return null;
        }
    }

    public static long[] readTimes(Variable timeVariable) throws IOException {
        DateUnit dateUnit = readTimeUnit(timeVariable);
        if (dateUnit == null) throw new IOException("Variable " + timeVariable.getName() + " has no time units 'unit since date': " + timeVariable.getUnitsString());
        Array array = timeVariable.read();
        long[] res = new long[(int) array.getSize()];
        for (int i = 0; i < res.length; i++) {
            Date date = dateUnit.makeDate(array.getDouble(i));
            res[i] = date == null ? Long.MIN_VALUE : date.getTime();
        }
        return res;
    }

    /** The indices of the ascending times that lie in the period, or null when none do. */
    public static Range determineWantedTimeIndexRange(long[] times, Period period) throws InvalidRangeException {
        int first = -1;
        int last = -1;
        for (int i = 0; i < times.length; i++) {
            if (!period.contains(times[i])) continue;
            if (first == -1) first = i;
            last = i;
        }
        return first == -1 ? null : new Range(first, last);
    }

    private static long readTimeValue(Variable variable) throws IOException {
        DateUnit dateUnit = readTimeUnit(variable);
        if (dateUnit == null || variable.getSize() < 1) return Long.MIN_VALUE;
        Date date = dateUnit.makeDate(variable.read().getDouble(0));
        return date == null ? Long.MIN_VALUE : date.getTime();
    }

    /**
     * The forecast reference time of the variable: the variable with standard_name forecast_reference_time that its
     * coordinates attribute names, else the one of the file; Long.MIN_VALUE when there is none.
     */
    public static long getForecastReferenceTime(Variable variable, NetcdfFile netcdfFile) throws IOException {
        String coordinates = getAttributeStringValue(variable, "coordinates");
        if (coordinates != null) {
            for (String name : coordinates.trim().split("\\s+")) {
                Variable candidate = netcdfFile.findVariable(name);
                if (candidate != null && "forecast_reference_time".equals(getAttributeStringValue(candidate, "standard_name"))) return readTimeValue(candidate);
            }
        }
        return getForecastReferenceTime(netcdfFile);
    }

    public static long getForecastReferenceTime(NetcdfFile netcdfFile) throws IOException {
        for (Variable candidate : netcdfFile.getVariables()) {
            if ("forecast_reference_time".equals(getAttributeStringValue(candidate, "standard_name"))) return readTimeValue(candidate);
        }
        return Long.MIN_VALUE;
    }

    /** The time of a scalar time coordinate (a time variable without dimensions), or Long.MIN_VALUE. */
    public static long getTimeFromTimeCoordinate(NetcdfDataset dataset) throws IOException {
        for (Variable variable : dataset.getVariables()) {
            if (variable.getRank() == 0 && isTimeVariable(variable)) return readTimeValue(variable);
        }
        return Long.MIN_VALUE;
    }

    /** Integer dates as yyyyMMdd (units the pattern), named valid_date or date. */
    public static Variable findDateVariable(NetcdfFile netcdfFile) {
        return findByNames(netcdfFile, "valid_date", "date");
    }

    /** Integer times of day as HHmm (units the pattern), named valid_time_of_day or time_of_day. */
    public static Variable findTimeVariable(NetcdfFile netcdfFile) {
        return findByNames(netcdfFile, "valid_time_of_day", "time_of_day");
    }

    public static Variable findForecastDateVariable(NetcdfFile netcdfFile) {
        return findByNames(netcdfFile, "forecast_date");
    }

    public static Variable findForecastTimeVariable(NetcdfFile netcdfFile) {
        return findByNames(netcdfFile, "forecast_time_of_day");
    }

    private static Variable findByNames(NetcdfFile netcdfFile, String... names) {
        for (String name : names) {
            Variable variable = netcdfFile.findVariable(name);
            if (variable != null) return variable;
        }
        return null;
    }

    // ---------------------------------------------------------------- reading values

    public static Array readData(Variable variable, int[] origin, int[] size) throws IOException {
        try {
            Array array = variable.read(origin, size);
            return array == null || array.getSize() == 0 ? null : array;
        } catch (InvalidRangeException e) {
            throw new IOException("Cannot read variable " + variable.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads the block with the x dimension limited to the wanted x ranges; two ranges (a grid that crosses the
     * edge of the file's grid) are put side by side, in reverse order when the x axis is reverted.
     */
    public static Array readGridData(Variable variable, int[] origin, int[] size, int xDimensionIndex, List<Range> wantedXIndexRanges, boolean revertXaxis) throws IOException {
        if (xDimensionIndex < 0 || wantedXIndexRanges.isEmpty()) return readData(variable, origin, size);
        List<Array> parts = new ArrayList<>();
        for (Range range : wantedXIndexRanges) {
            int[] partOrigin = origin.clone();
            int[] partSize = size.clone();
            partOrigin[xDimensionIndex] = range.first();
            partSize[xDimensionIndex] = range.length();
            Array part = readData(variable, partOrigin, partSize);
            if (part == null) return null;
            parts.add(part);
        }
        if (parts.size() == 1) return parts.get(0);
        if (revertXaxis) java.util.Collections.reverse(parts);
        int[] shape = size.clone();
        shape[xDimensionIndex] = 0;
        for (Array part : parts) shape[xDimensionIndex] += part.getShape()[xDimensionIndex];
        Array res = Array.factory(parts.get(0).getElementType(), shape);
        int offset = 0;
        for (Array part : parts) {
            int[] partShape = part.getShape();
            ucar.ma2.Index partIndex = part.getIndex();
            ucar.ma2.Index resIndex = res.getIndex();
            for (int i = 0; i < part.getSize(); i++) {
                int[] counter = partIndex.set(i).getCurrentCounter();
                counter[xDimensionIndex] += offset;
                res.setObject(resIndex.set(counter), part.getObject(i));
            }
            offset += partShape[xDimensionIndex];
        }
        return res;
    }

    /** Section that fixes the station and ensemble dimensions (when there are) and keeps the others whole. */
    private static Array readFixed(Variable variable, int[] dimensionIndices, int[] indices) throws IOException {
        int[] origin = createOrigin(variable);
        int[] size = variable.getShape();
        for (int i = 0; i < dimensionIndices.length; i++) {
            if (dimensionIndices[i] < 0) continue;
            origin[dimensionIndices[i]] = Math.max(0, indices[i]);
            size[dimensionIndices[i]] = 1;
        }
        Array array = readData(variable, origin, size);
        return array == null ? Array.factory(variable.getDataType(), new int[]{0}) : array;
    }

    /** The values of one station and ensemble member, all times. */
    public static float[] readValues(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return (float[]) readFixed(variable, new int[]{stationDimensionIndex, ensembleDimensionIndex}, new int[]{stationIndex, ensembleIndex}).get1DJavaArray(Float.class);
    }

    /** The values of one (forecast) time, station and ensemble member, all lead times. */
    public static float[] readValues(Variable variable, int timeDimensionIndex, int stationDimensionIndex, int ensembleDimensionIndex, int timeIndex, int stationIndex, int ensembleIndex) throws IOException {
        return (float[]) readFixed(variable, new int[]{timeDimensionIndex, stationDimensionIndex, ensembleDimensionIndex}, new int[]{timeIndex, stationIndex, ensembleIndex}).get1DJavaArray(Float.class);
    }

    public static byte[] readFlags(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return (byte[]) readFixed(variable, new int[]{stationDimensionIndex, ensembleDimensionIndex}, new int[]{stationIndex, ensembleIndex}).get1DJavaArray(Byte.class);
    }

    public static int[] readCommentIds(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return readIntProperties(variable, stationDimensionIndex, ensembleDimensionIndex, stationIndex, ensembleIndex);
    }

    public static int[] readIntProperties(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return (int[]) readFixed(variable, new int[]{stationDimensionIndex, ensembleDimensionIndex}, new int[]{stationIndex, ensembleIndex}).get1DJavaArray(Integer.class);
    }

    public static float[] readFloatProperties(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return readValues(variable, stationDimensionIndex, ensembleDimensionIndex, stationIndex, ensembleIndex);
    }

    public static double[] readDoubleProperties(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return (double[]) readFixed(variable, new int[]{stationDimensionIndex, ensembleDimensionIndex}, new int[]{stationIndex, ensembleIndex}).get1DJavaArray(Double.class);
    }

    public static byte[] readBooleanProperties(Variable variable, int stationDimensionIndex, int ensembleDimensionIndex, int stationIndex, int ensembleIndex) throws IOException {
        return readFlags(variable, stationDimensionIndex, ensembleDimensionIndex, stationIndex, ensembleIndex);
    }

    /** The rows of a 2D char variable as trimmed strings. */
    public static String[] read2DCharVariable(Variable variable) throws IOException {
        char[][] rows = read1DStringValuesAs2DCharArray(variable);
        String[] res = new String[rows.length];
        for (int i = 0; i < rows.length; i++) res[i] = new String(rows[i]).replace('\0', ' ').trim();
        return res;
    }

    /** A 2D char variable (or a 1D string variable) as one char row per string. */
    public static char[][] read1DStringValuesAs2DCharArray(Variable variable) throws IOException {
        Array array = variable.read();
        if (variable.getDataType() == DataType.STRING) {
            char[][] res = new char[(int) array.getSize()][];
            for (int i = 0; i < res.length; i++) res[i] = array.getObject(i).toString().toCharArray();
            return res;
        }
        int[] shape = variable.getShape();
        int length = shape.length == 0 ? 1 : shape[shape.length - 1];
        int count = length == 0 ? 0 : (int) (array.getSize() / length);
        char[] chars = (char[]) array.get1DJavaArray(Character.class);
        char[][] res = new char[count][];
        for (int i = 0; i < count; i++) res[i] = Arrays.copyOfRange(chars, i * length, (i + 1) * length);
        return res;
    }

    /** The whole variable as a 1D java array (char[] for text). */
    public static Object readVariable1DArray(NetcdfFile netcdfFile, String variableName) throws IOException, InvalidRangeException {
        Variable variable = netcdfFile.findVariable(variableName);
        if (variable == null) throw new IOException("Variable " + variableName + " not found in " + netcdfFile.getLocation());
        return variable.read().copyTo1DJavaArray();
    }

    /** A 2D variable as [row][column] doubles. */
    public static double[][] readVariable2DArray(NetcdfFile netcdfFile, String variableName) throws IOException {
        Variable variable = netcdfFile.findVariable(variableName);
        if (variable == null) throw new IOException("Variable " + variableName + " not found in " + netcdfFile.getLocation());
        if (variable.getRank() != 2) throw new IOException("Variable " + variableName + " is not 2D");
        return (double[][]) MAMath.convert(variable.read(), DataType.DOUBLE).copyToNDJavaArray();
    }

    /**
     * One grid of a grid datatype at the z, ensemble and time index (-1: no such dimension): all values of the other
     * dimensions, as the variable holds them.
     */
    public static float[] readCoverageValues(GridDatatype gridDatatype, int zIndex, int ensembleIndex, int timeIndex, Geometry geometry) throws IOException {
        int[] dimensions = {gridDatatype.getTimeDimensionIndex(), gridDatatype.getZDimensionIndex(), gridDatatype.getEnsembleDimensionIndex(), gridDatatype.getRunTimeDimensionIndex()};
        Array array = readFixed(gridDatatype.getVariable(), dimensions, new int[]{timeIndex, zIndex, ensembleIndex, 0});
        return (float[]) array.get1DJavaArray(Float.class);
    }

    /** One grid of a variable at the z, ensemble and time index (-1: no such dimension). */
    public static float[] readCoverageValues(NetcdfDataset dataset, Variable variable, int zIndex, int ensembleIndex, int timeIndex, Geometry geometry) throws IOException {
        int[] dimensions = {findTimeDimensionIndex(variable), findZDimensionIndex(variable), findEnsembleDimensionIndex(variable)};
        Array array = readFixed(variable, dimensions, new int[]{timeIndex, zIndex, ensembleIndex});
        return (float[]) array.get1DJavaArray(Float.class);
    }

    // ---------------------------------------------------------------- geometry

    /** WGS 1984 for data on latitude/longitude (a latitude_longitude grid mapping); null when the file says nothing. */
    public static GeoDatum getGeoDatumForDataVariable(NetcdfFile netcdfFile, Variable variable) {
        String gridMapping = getAttributeStringValue(variable, "grid_mapping");
        if (gridMapping == null) return null;
        Variable mapping = netcdfFile.findVariable(gridMapping.trim());
        if (mapping != null && "latitude_longitude".equals(getAttributeStringValue(mapping, "grid_mapping_name"))) return GeoDatum.WGS_1984;
        return null;
    }

    /**
     * The grid of the file: a regular grid from 1D equidistant x and y coordinates (first cell at the north-west,
     * rowsBottomToTop[0] true when the file's rows run from south to north), a grid without coordinates when there
     * are none (rows from the bottom); null for other (2D, not equidistant) coordinates.
     */
    public static Geometry getGeometryForVariable(NetcdfFile netcdfFile, Variable variable, Variable xVariable, Variable yVariable, GeoDatum geoDatum, int rowCount, int columnCount, boolean[] rowsBottomToTop) throws IOException {
        if (xVariable == null || yVariable == null) {
            rowsBottomToTop[0] = true;
            return NonGeoReferencedGridGeometry.create(rowCount, columnCount);
        }
        if (xVariable.getRank() != 1 || yVariable.getRank() != 1) return null;
        double[] x = (double[]) xVariable.read().get1DJavaArray(Double.class);
        double[] y = (double[]) yVariable.read().get1DJavaArray(Double.class);
        if (x.length != columnCount || y.length != rowCount) return null;
        double cellWidth = columnCount > 1 ? equidistantStep(x) : 1;
        double cellHeight = rowCount > 1 ? equidistantStep(y) : 1;
        if (Double.isNaN(cellWidth) || Double.isNaN(cellHeight)) return null;
        rowsBottomToTop[0] = rowCount > 1 && y[1] > y[0];
        double firstX = Math.min(x[0], x[x.length - 1]);
        double firstY = Math.max(y[0], y[y.length - 1]);
        return RegularGridGeometry.create(geoDatum, geoDatum.createXYZ(firstX, firstY, 0), Math.abs(cellWidth), Math.abs(cellHeight), rowCount, columnCount);
    }

    private static double equidistantStep(double[] values) {
        double step = values[1] - values[0];
        if (step == 0) return Double.NaN;
        for (int i = 2; i < values.length; i++) {
            if (Math.abs(values[i] - values[i - 1] - step) > Math.abs(step) * 1e-4) return Double.NaN;
        }
        return step;
    }

    /** The configured grid has the file's cell size and its cells lie on cells of the file's grid, within it. */
    public static boolean isValidSubGeometry(Variable variable, RegularGridGeometry netcdfGeometry, RegularGridGeometry subGeometry) {
        double tolerance = 1e-4;
        if (Math.abs(netcdfGeometry.getCellWidth() - subGeometry.getCellWidth()) > tolerance || Math.abs(netcdfGeometry.getCellHeight() - subGeometry.getCellHeight()) > tolerance) return false;
        double col = (subGeometry.getX(0) - netcdfGeometry.getX(0)) / netcdfGeometry.getCellWidth();
        double row = (netcdfGeometry.getY(0) - subGeometry.getY(0)) / netcdfGeometry.getCellHeight();
        if (Math.abs(col - Math.round(col)) > tolerance || Math.abs(row - Math.round(row)) > tolerance) return false;
        return Math.round(col) >= 0 && Math.round(row) >= 0 && Math.round(col) + subGeometry.getCols() <= netcdfGeometry.getCols() && Math.round(row) + subGeometry.getRows() <= netcdfGeometry.getRows();
    }

    /** Replaces the wanted ranges by the columns and rows (from the top) of the sub grid within the file's grid. */
    public static void determineWantedXAndYIndexRanges(RegularGridGeometry netcdfGeometry, RegularGridGeometry subGeometry, List<Range> wantedXIndexRanges, List<Range> wantedYIndexRanges) throws InvalidRangeException {
        int col = (int) Math.round((subGeometry.getX(0) - netcdfGeometry.getX(0)) / netcdfGeometry.getCellWidth());
        int row = (int) Math.round((netcdfGeometry.getY(0) - subGeometry.getY(0)) / netcdfGeometry.getCellHeight());
        wantedXIndexRanges.clear();
        wantedXIndexRanges.add(new Range(col, col + subGeometry.getCols() - 1));
        wantedYIndexRanges.clear();
        wantedYIndexRanges.add(new Range(row, row + subGeometry.getRows() - 1));
    }

    /**
     * Directions that wrap around (350, 10, 30) are made to go on (350, 370, 390): a step back of more than half a
     * circle (degrees or radians) adds a full circle to the directions from there on.
     */
    public static void tryToCompensateForPossibleJumpInDirectionValues(float[] directions, boolean degrees) {
        float fullCircle = degrees ? 360f : (float) (2 * Math.PI);
        float offset = 0;
        for (int i = 1; i < directions.length; i++) {
            if (directions[i] + offset < directions[i - 1] - fullCircle / 2) offset += fullCircle;
            directions[i] += offset;
        }
    }

    // ---------------------------------------------------------------- OPeNDAP credentials

    public static void setGlobalCredentialsProvider(final String username, final String password) {
        HttpClientManager.init(new CredentialsProvider() {
            @Override
            public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean proxy) {
                return new UsernamePasswordCredentials(username, password);
            }
        }, null);
    }

    public static void resetGlobalCredentialsProvider() {
        HttpClientManager.init(null, null);
    }
}
