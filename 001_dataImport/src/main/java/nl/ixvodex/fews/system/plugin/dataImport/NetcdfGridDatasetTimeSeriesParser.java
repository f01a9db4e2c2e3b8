/*
 * Reads gridded time series from NetCDF, GRIB1 and GRIB2 files or from OPeNDAP URLs through the
 * NetCDF-Java library, and passes them grid by grid to a TimeSeriesContentHandler. Both parse
 * entry points open the data, wrap it in a NetcdfDataset and GridDataset, and end in parseFile.
 * parseFile sets the reference time and passes each grid or plottable variable to
 * parseGeometryAndData and then to parseGridData. parseGridData loops over vertical levels,
 * ensemble members and times, and writes a header and then values for each record. The open data
 * sets, the handler, the detected format and the reference times are instance fields set per parse
 * call, so two sources parsed at once on one instance would overwrite each other's state.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.NetcdfGribUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.NonGeoReferencedGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.StandardName;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.grib.GribGridRecord;
import ucar.grib.GribResourceReader;
import ucar.grib.grib1.Grib1WriteIndex;
import ucar.grib.grib1.GribPDSParamTable;
import ucar.grib.grib2.Grib2WriteIndex;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dt.GridDatatype;
import ucar.nc2.dt.grid.GridDataset;
import ucar.nc2.iosp.grid.GridServiceProvider;
import ucar.nc2.units.DateUnit;

/**
 *  Imports grid time series from NetCDF, GRIB1 and GRIB2 files or from OPeNDAP urls.
 */
public class NetcdfGridDatasetTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeZeroConsumer, GridStartPointConsumer, PropertiesConsumer {

    private static final Logger log = Logger.getLogger(NetcdfGridDatasetTimeSeriesParser.class);

    private static final int NONE_INT = -9999;
    private static final String NONE_STRING = "-9999";
    /**
     * Placeholder used when a variable has no such dimension. It holds one -9999 element, so the
     * level and ensemble loops in parseGridData run exactly once. NONE_STRING lets those loops
     * recognise that element and leave the qualifier and the ensemble index unset.
     */
    private static final Array ARRAY_NONE = Array.factory(new int[]{NONE_INT});

    /**
     * Null means not configured. When it is set, it decides whether rows are flipped, unless a
     * grid start point has also been set.
     */
    private Boolean revertYaxis = null;
    private GridCornerType overrulingGridStartPoint = null;
    private boolean useParameterNumbers = false;
    /**
     * Fallback event time, used when neither a time dimension, date/time variables nor a time
     * coordinate give one. It defaults to the construction moment rounded to whole seconds, and
     * setTimeZero replaces it.
     */
    private long timeZero = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());

    // Ensemble member bookkeeping
    private HashMap<String, Integer> ensembleMap = new HashMap<String, Integer>();
    /**
     * Counts repeated records per parameter, qualifier, event time and forecast time, so that
     * records without a file ensemble number still get distinct member indices. Like ensembleMap
     * and lastEnsembleNumber, it is not cleared anywhere in this class, so numbering carries over
     * between parse calls on one instance.
     */
    private HashMap<EventKey, Integer> eventEnsembleMap = new HashMap<EventKey, Integer>();
    /**
     * Last number handed out by getEnsembleNumber. Starting at -1 makes the first new id get 0.
     */
    private int lastEnsembleNumber = -1;

    private TimeSeriesContentHandler contentHandler = null;

    /**
     * Only the file path opens this field. The URL path reads through dataSet alone and leaves
     * this field unchanged.
     */
    protected NetcdfFile datafile = null;
    private NetcdfDataset dataSet = null;
    private GridDataset gridDataSet = null;
    private File gribIndexFile = null;
    private String fileNameForecastCreationDateTimePattern = null;
    /**
     * Long.MIN_VALUE means no reference time was taken from the file name. When set, it becomes
     * the origin of the time units, and parseGridData stops using per-record GRIB2 reference
     * times.
     */
    private long externalReferenceTime = Long.MIN_VALUE;
    /**
     * Reference time for the current source, taken from the file name or from the data set. When
     * it is not Long.MIN_VALUE, it replaces the forecast time that the time source itself reports.
     */
    private long forecastReferenceTime = Long.MIN_VALUE;

    protected static enum FileFormat {
        grib1,
        grib2,
        other
    }
    /**
     * Configured file format. For grib1 and grib2 a grib index file is written before reading.
     */
    private FileFormat fileFormat = FileFormat.other;

    // format detected from the opened file, determines which grib specific handling is applied
    private FileFormat detectedFileFormat = FileFormat.other;

    /**
     * When non-null, files are opened with this IOSP class instead of the reader chosen by the
     * library.
     */
    private String overrulingIospClassName = null;
    private Properties properties = Properties.NONE;
    /**
     * When true, each header's location id is the cell count of its grid. It is read from the
     * LogGridSizeAsLocation property in setProperties.
     */
    private boolean logGridSizeAsLocation = false;
    private boolean rejectLatLonVariables = false;

    static {
        // The grib1 user tables must be added to NetCdf resources. This is done only once when this class is first loaded.
        try {
            // Names under resources/grib/tables are looked up from the classpath root. Any other
            // name is resolved against a gribusertables folder in this package, because a relative
            // name given to getResourceAsStream resolves against the package of the anonymous
            // class.
            GribResourceReader.setGribResourceReader(new GribResourceReader() {
                public InputStream openInputStream(String resourceName) {
                    if (resourceName.startsWith("resources/grib/tables"))
                        return getClass().getResourceAsStream('/' + resourceName);
                    return getClass().getResourceAsStream("gribusertables/" + resourceName);
                }
            });
            // Registers the user lookup list, which is read through the reader installed above. A
            // failure is only logged, so the class still loads.
            GribPDSParamTable.addParameterUserLookup("usertables.lst");
        } catch (IOException e) {
            log.error("The grib1 user tables cannot be added to NetCdf resources.", e);
        }
    }


    @Override
    public void setProperties(Properties properties) {
        // Null is refused because the URL path later reads its retry settings from this object.
        // Without a call, Properties.NONE stays in place.
        if (properties == null)
            throw new IllegalArgumentException("properties == null");
        this.properties = properties;
        logGridSizeAsLocation = properties.getBool("LogGridSizeAsLocation", false);
    }

    public void setRejectLatLonVariables(boolean reject) {
        this.rejectLatLonVariables = reject;
    }

    /**
     * Per-variable state carried through the parse steps. The qualifier is not set when the object
     * is created; parseGridData overwrites it for each vertical level, so it only has meaning
     * inside that loop.
     */
    protected static class CurrentParameter {
        Variable variable;
        GridDatatype gridDatatype;
        String name;
        String id;
        String qualifier;
        String unit;
    }


    /**
     * Creates file importer for file format other.
     */
    public NetcdfGridDatasetTimeSeriesParser() {
    }

    /**
     * Creates file importer for the specified file format. For grib1 the parameter numbers are used as parameter ids.
     * @param fileFormat one of: grib1, grib2 or other
     */
    public NetcdfGridDatasetTimeSeriesParser(final FileFormat fileFormat) {
        if (fileFormat == null)
            throw new IllegalArgumentException("fileFormat == null");
        this.fileFormat = fileFormat;
        // For GRIB1, createCurrentParameter uses the GRIB_param_number attribute as the header
        // parameter id instead of the variable name.
        if (this.fileFormat.equals(FileFormat.grib1))
            useParameterNumbers = true;
    }

    /**
     * @param revertYaxis when set, overrules whether the rows are read bottom to top, unless a grid start point is set.
     */
    public NetcdfGridDatasetTimeSeriesParser(final FileFormat fileFormat, final boolean revertYaxis) {
        this(fileFormat);
        // Stored as a Boolean, so a configured false still overrides the flip decision taken from
        // the geometry.
        this.revertYaxis = revertYaxis;
    }

    /**
     * When this pattern is set, the forecast creation time is not read from the file but parsed from the file name
     * using the specified pattern. Otherwise the reference time is read from the file.
     *
     * @param fileNameForecastCreationDateTimePattern a date/time pattern used to parse the file name.
     */
    public void setFileNameForecastCreationDateTimePattern(final String fileNameForecastCreationDateTimePattern) {
        this.fileNameForecastCreationDateTimePattern = fileNameForecastCreationDateTimePattern;
    }

    /**
     * Sets a dedicated IOSP class that is used to open the file.
     *
     * @param iospClassName the fully qualified name of the class.
     */
    public void setIospClassName(final String iospClassName) {
        this.overrulingIospClassName = iospClassName;
    }

    @Override
    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }

    @Override
    public void setGridStartPoint(final GridCornerType gridCornerType) {
        if (gridCornerType == null)
            throw new IllegalArgumentException("gridCornerType == null");
        // In parseGeometryAndData, SW flips the rows and any other corner forces no flip, whatever
        // revertYaxis says.
        overrulingGridStartPoint = gridCornerType;
    }

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        // Each URL that NetcdfOpenDap yields is opened and parsed on its own. No local file is
        // opened here, so the detected format stays other and the GRIB-specific record handling in
        // parseGridData is skipped.
        this.contentHandler = contentHandler;
        detectedFileFormat = FileFormat.other;
        // The retry count and retry interval come from the properties passed to setProperties.
        NetcdfOpenDap openDap = new NetcdfOpenDap(url, username, password);
        openDap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(properties));
        openDap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(properties));

        while (openDap.hasNext()) {
            url = openDap.next();
            // Cleared on each pass, so the finally block only closes what this URL actually
            // opened.
            dataSet = null;
            gridDataSet = null;
            try {
                dataSet = openDap.openDataSet(url);
                gridDataSet = new GridDataset(dataSet);
                // Passing null makes parseFile read the reference time from the data set, because
                // the file-name pattern needs a file.
                parseFile(null); // no local file
            } catch (Exception e) {
                // A failure for one URL is logged and the loop moves on to the next URL.
                // Exceptions from hasNext or next are not caught, and they end the whole call.
                log.warn("Exception while parsing NetCDF data from url " + url + ". This url will be skipped. Message was: " + e.getMessage(), e);
            } finally {
                // Credentials are reset after every URL, whether parsing succeeded or failed.
                NetcdfUtils.resetGlobalCredentialsProvider();
                if (gridDataSet != null)
                    gridDataSet.close();
                if (dataSet != null)
                    dataSet.close();
            }
        }
    }

    /**
     * Parses GRIB or NetCDF file. This method consists of following steps:
     * 1. Open the file
     * 2. Get the current parameter
     * 3. Get the described parameter geometry
     * 4. Get the grid values
     *
     * @param file        is the grib or NetCDF file
     */
    public void parse(File file, TimeSeriesContentHandler contentHandler) throws Exception {

        if (file == null)
            throw new IllegalArgumentException("file == null");

        if (contentHandler == null)
            throw new IllegalArgumentException("contentHandler == null");

        // delete GRIB 8 index file from previous read attempts
        if (FileUtils.getFileExt(file).equalsIgnoreCase("gbx8")) {
            // The method returns before the handler is stored, so no data is reported for such a
            // file.
            FileUtils.deleteIfExists(file);
            return;
        }
        this.contentHandler = contentHandler;

        // Create GRIB index file first.
        gribIndexFile = null;
        // Every file whose extension is not nc gets an index path next to it, for example data.grb
        // gives data.grb.gbx8. A stale index is removed first. An index is written only for a
        // configured grib1 or grib2 format, but the path is set for format other too, so
        // parseDataFile still deletes any leftover index.
        if (!FileUtils.getFileExt(file).equalsIgnoreCase("nc")) {
            gribIndexFile = new File(file.getAbsolutePath() + ".gbx8");
            FileUtils.deleteIfExists(gribIndexFile);
            if (fileFormat == FileFormat.grib1)
                new Grib1WriteIndex().writeGribIndex(file, file.getPath(), gribIndexFile.getPath(), false);
            else if (fileFormat == FileFormat.grib2)
                new Grib2WriteIndex().writeGribIndex(file, file.getPath(), gribIndexFile.getPath(), false);
        }

        // NetcdfJ configuration
        // Must be set before open so that opening only reads the index written above.
        GridServiceProvider.setIndexFileModeOnOpen(GridServiceProvider.IndexExtendMode.readonly);

        // Without an overruling IOSP, the library picks a reader from the file contents.
        if (overrulingIospClassName == null)
            datafile = NetcdfFile.open(file.getAbsolutePath());
        else
            datafile = NetcdfFile.open(file.getAbsolutePath(), overrulingIospClassName, 0, null, null);

        // Later GRIB handling follows the detected format, not the configured one. A mismatch
        // between the two is only logged, and the actual file type wins.
        detectedFileFormat = FileFormat.other;
        if (datafile.getFileTypeId().toUpperCase().startsWith("GRIB1")) {
            if (fileFormat == FileFormat.grib2)
                log.warn("You have incorrectly configured import type GRIB2 to read grib1 file(s)");
            detectedFileFormat = FileFormat.grib1;
        } else if (datafile.getFileTypeId().toUpperCase().startsWith("GRIB2")) {
            if (fileFormat == FileFormat.grib1)
                log.warn("You have incorrectly configured import type GRIB1 to read grib2 file(s)");
            detectedFileFormat = FileFormat.grib2;
        }

        // datafile is open at this point. From here on parseDataFile closes it on every path,
        // normal or exceptional.
        parseDataFile(file);
    }


    private void parseDataFile(final File file) throws Exception {
        dataSet = null;
        gridDataSet = null;
        // Closed in reverse order of opening. The index is deleted even when opening or parsing fails.
        try {
            // If wrapping throws, the finally block still closes datafile and deletes the index.
            // The null checks skip only the wrappers that were never created.
            dataSet = new NetcdfDataset(datafile);
            gridDataSet = new GridDataset(dataSet);

            if (useParameterNumbers)
                log.debug("Reading file " + file.getAbsolutePath() + ", using parameter NUMBERS as parameter id's.");
            else
                log.debug("Reading file " + file.getAbsolutePath());

            parseFile(file);
        } finally {
            if (gridDataSet != null)
                gridDataSet.close();
            if (dataSet != null)
                dataSet.close();
            datafile.close();
            if (gribIndexFile != null)
                FileUtils.deleteIfExists(gribIndexFile);
        }
    }

    /**
     * Parse NetCDF file.
     */
    private void parseFile(File file) throws Exception {
        // read the forecast creation time from the file name when a pattern is configured,
        // otherwise read forecast_reference_time from the data set
        if (fileNameForecastCreationDateTimePattern != null && file != null) {
            // The parsed time serves two purposes: it is the forecast time written to headers, and
            // it is the new origin for the time units in getImportTimesFromTimeDimension. A parse
            // failure surfaces as an IOException that ends this file.
            long res = getForecastTimeFromFileName(file.getName());
            forecastReferenceTime = res;
            externalReferenceTime = res;
        } else {
            forecastReferenceTime = NetcdfUtils.getForecastReferenceTime(dataSet);
            // Clearing the external time lets per-record GRIB2 reference times and the original
            // units origin apply.
            externalReferenceTime = Long.MIN_VALUE;
        }

        // Start parsing
        for (Variable var : dataSet.getVariables()) {
            // Variables are matched by name against the grid data set. Variables found there are
            // read through their GridDatatype, which supplies the x, y, z, time and ensemble
            // dimension indices directly.
            GridDatatype gridDataType = gridDataSet.findGridDatatype(var.getName());
            if (gridDataType != null) {
                // The latitude/longitude rejection is applied only on this grid path.
                if (rejectVariable(gridDataType.getVariable()))
                    continue;
                CurrentParameter currentParameter = createCurrentParameter(gridDataType.getVariable(), gridDataType, useParameterNumbers);
                parseGeometryAndData(currentParameter);
            } else if (NetcdfUtils.isPlottableVariable(var)) {  // variables not recognized as grid variable
                // are parsed as well when they are plottable.
                CurrentParameter currentParameter = createCurrentParameter(var, null, useParameterNumbers);
                parseGeometryAndData(currentParameter);
            }
        }
    }

    private boolean rejectVariable(final Variable variable) {
        // With the flag off, nothing is rejected. With it on, a variable is dropped when its
        // standard name is longitude or latitude in any letter case. A variable without a standard
        // name is kept.
        if (!rejectLatLonVariables)
            return false;
        StandardName standardName = NetcdfUtils.getStandardName(variable);
        if (standardName == null)
            return false;
        if (TextUtils.equalsIgnoreCase(standardName.getId(), "longitude"))
            return true;
        else if (TextUtils.equalsIgnoreCase(standardName.getId(), "latitude"))
            return true;
        else
            return false;
    }

    /**
     * Create the current parameter for a variable.
     *
     * @return the current parameter.
     */
    private static CurrentParameter createCurrentParameter(Variable variable, GridDatatype gridDatatype, boolean useParamNumbers) {
        CurrentParameter res = new CurrentParameter();
        res.variable = variable;
        res.gridDatatype = gridDatatype;

        // With parameter numbers, the id falls back to the variable name when the attribute is
        // missing or not numeric.
        if (useParamNumbers)
            res.id = getParameterNumber(variable);
        else
            res.id = variable.getName();

        // Within this class, the name is used only in debug logging. Headers carry the id, the
        // unit and the standard name.
        res.name = variable.getDescription();
        res.unit = variable.getUnitsString();
        return res;
    }

    /**
     * Parse geometry of a parameter and its grid values when the geometry is available.
     *
     * @param currentParameter is the parameter.
     */
    protected void parseGeometryAndData(CurrentParameter currentParameter) throws Exception {

        if (log.isDebugEnabled())
            debugParameterInfo(currentParameter);

        // Get geometry
        GeoDatum geoDatum = NetcdfUtils.getGeoDatumForDataVariable(dataSet, currentParameter.variable);
        // A variable without its own geodetic datum is assumed to be on WGS 1984.
        if (geoDatum == null) geoDatum = GeoDatum.WGS_1984;
        Variable variable = currentParameter.variable;
        Variable xVariable;
        Variable yVariable;
        int yDimensionIndex;
        int xDimensionIndex;
        GridDatatype gridDatatype = currentParameter.gridDatatype;
        // Data sets whose type id starts with HDF take the variable-based lookup by dimension name
        // even when a GridDatatype exists. parseGridData makes the same test when it reads values,
        // so the two places must change together.
        if (gridDatatype != null && !dataSet.getFileTypeId().toUpperCase().startsWith("HDF")) {
            xDimensionIndex = gridDatatype.getXDimensionIndex();
            yDimensionIndex = gridDatatype.getYDimensionIndex();
            xVariable = NetcdfUtils.getDimensionVariable(dataSet, gridDatatype, AxisType.Lon, xDimensionIndex);
            yVariable = NetcdfUtils.getDimensionVariable(dataSet, gridDatatype, AxisType.Lat, yDimensionIndex);
        } else {
            xDimensionIndex = NetcdfUtils.findDimensionIndex(variable, NetcdfUtils.X_DIMENSION_NAMES);
            yDimensionIndex = NetcdfUtils.findDimensionIndex(variable, NetcdfUtils.Y_DIMENSION_NAMES);
            xVariable = NetcdfUtils.getDimensionVariable(dataSet, variable, AxisType.Lon, xDimensionIndex);
            yVariable = NetcdfUtils.getDimensionVariable(dataSet, variable, AxisType.Lat, yDimensionIndex);
        }
        // Row and column counts come from the variable shape at the y and x indices. For example,
        // shape 24 x 180 x 360 with y at index 1 and x at index 2 gives 180 rows and 360 columns.
        int[] shape = variable.getShape();
        int rowCount = shape[yDimensionIndex];
        int columnCount = shape[xDimensionIndex];

        // One-element array used as an out parameter: getGeometryForVariable stores in it whether
        // the rows must be reversed.
        boolean flipRows[] = new boolean[1];
        Geometry geometry = NetcdfUtils.getGeometryForVariable(dataSet, variable, xVariable, yVariable, geoDatum, rowCount, columnCount, flipRows);
        // A variable without geometry is skipped entirely, so none of its data reaches the
        // handler.
        if (geometry == null) {
            if (log.isDebugEnabled())
                log.debug("Cannot get geometry for parameter " + currentParameter.id + " (" + currentParameter.name + ')');
            return;
        }
        // Precedence is grid start point, then revertYaxis, then the geometry's own answer. For
        // example, start point SW together with revertYaxis false still flips.
        if (overrulingGridStartPoint != null)
            flipRows[0] = (overrulingGridStartPoint == GridCornerType.SW);
        else if (revertYaxis != null)
            flipRows[0] = revertYaxis;

        // The handler gets the geometry before any header. For non-georeferenced GRIB1 grids,
        // parseGridData may replace it per record.
        contentHandler.setGeometry(geometry);
        parseGridData(currentParameter, geometry, flipRows[0]);
    }

    /**
     * Parse grid data.
     *
     * @param currentParameter is the parameter.
     */
    protected void parseGridData(CurrentParameter currentParameter, final Geometry parameterGeometry, final boolean flip) throws Exception {

        // * Get time array
        Variable timeVariable;
        // The time dimension variable comes from the GridDatatype when there is one. Otherwise it
        // is looked up by standard name time, then by time axis type.
        if (currentParameter.gridDatatype != null)
            timeVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.gridDatatype, AxisType.Time, currentParameter.gridDatatype.getTimeDimensionIndex());
        else {
            timeVariable = NetcdfUtils.findDimensionByStandardName(dataSet, currentParameter.variable, "time");
            if (timeVariable == null)
                timeVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.variable, AxisType.Time, NetcdfUtils.findTimeDimensionIndex(currentParameter.variable));
        }

        // Whenever forecastReferenceTime is known, it replaces the forecast time reported by the
        // chosen time source.
        ImportTimes importTimes;
        // A time variable only counts when it has a non-empty units string, because its offsets
        // need a units origin. Otherwise separate date and time variables are tried.
        if (timeVariable != null && timeVariable.getUnitsString() != null && !timeVariable.getUnitsString().isEmpty())
            importTimes = getImportTimesFromTimeDimension(timeVariable, externalReferenceTime);
        else
            importTimes = getImportTimesFromDateTimeVariables(dataSet);

        // With no time source, the grid is written once: at the data set's time coordinate or,
        // failing that, at timeZero. Coordinate axis variables skip the time coordinate lookup and
        // go straight to timeZero.
        if (importTimes == null) {
            long time = Long.MIN_VALUE;

            if (!NetcdfUtils.isCoordinateAxis(currentParameter.variable))
                time = NetcdfUtils.getTimeFromTimeCoordinate(dataSet);
            if (time == Long.MIN_VALUE)
                time = timeZero;

            importTimes = new ImportTimes();
            importTimes.recordTimes = new long[]{time};
            importTimes.forecastTime = forecastReferenceTime;
        } else if (forecastReferenceTime != Long.MIN_VALUE)
            importTimes.forecastTime = forecastReferenceTime;

        // * Get zDimension array
        int zIndex;
        if (currentParameter.gridDatatype != null)
            zIndex = currentParameter.gridDatatype.getZDimensionIndex();
        else
            zIndex = NetcdfUtils.findZDimensionIndex(currentParameter.variable);
        // Both getDimensionArray calls share this array, and each call resets it, so after the
        // ensemble call it holds only the ensemble variable's type.
        DataType dataType[] = new DataType[1];
        Array qualifiers = getDimensionArray(currentParameter, zIndex, AxisType.GeoZ, dataType);

        // * Get ens
        int ensIndex;
        if (currentParameter.gridDatatype != null)
            ensIndex = currentParameter.gridDatatype.getEnsembleDimensionIndex();
        else
            ensIndex = NetcdfUtils.findEnsembleDimensionIndex(currentParameter.variable);
        Array ensembles = getDimensionArray(currentParameter, ensIndex, AxisType.Ensemble, dataType);
        boolean useCodedEnsembleIds = false;
        // Integer-typed ensemble coordinates are used directly as member numbers, so a value 3
        // gives member 3. Any other type is mapped through getEnsembleNumber to sequential numbers
        // in order of first appearance.
        if (dataType[0] != null && (dataType[0] == DataType.INT || dataType[0] == DataType.LONG)) {
            useCodedEnsembleIds = true;
        }

        // * Write zDimension records
        int nQual = (int) qualifiers.getSize();
        // Without a z dimension, qualifiers is ARRAY_NONE. This loop then runs once with a null
        // qualifier, and qualifierIndex -1 is passed on to the readers.
        for (int qual = 0; qual < nQual; qual++) {
            int qualifierIndex = -1;
            String qualifier = qualifiers.getObject(qual).toString();
            if (qualifier.equalsIgnoreCase(NONE_STRING))
                currentParameter.qualifier = null;
            else {
                currentParameter.qualifier = qualifier;
                qualifierIndex = qual;
            }

            // * Write ens records
            int nEns = (int) ensembles.getSize();
            // Without an ensemble dimension the loop runs once, with ensembleIndex and ensembleNr
            // both -1.
            for (int ens = 0; ens < nEns; ens++) {
                int ensembleIndex = -1;
                int ensembleNr = -1;
                String ensembleId = ensembles.getObject(ens).toString();
                if (!ensembleId.equalsIgnoreCase(NONE_STRING)) {
                    ensembleIndex = ens;
                    // For a single GRIB1 member, ensembleIndex is still used for reading, but
                    // ensembleNr stays -1, so setTimeSeriesHeader falls back to EventKey
                    // numbering.
                    if (detectedFileFormat == FileFormat.grib1 && nEns <= 1) {
                        // a single grib1 ensemble member gets no ensemble member number
                    } else {
                        if (useCodedEnsembleIds)
                            ensembleNr = Integer.parseInt(ensembleId);
                        else
                            ensembleNr = getEnsembleNumber(ensembleId);
                    }
                }

                // Reset for each level and ensemble combination, so that its first valid time
                // writes a header.
                boolean headerSet = false;
                long forecastTime = importTimes.forecastTime;
                Geometry geometry = parameterGeometry;

                for (int itime = 0; itime < importTimes.recordTimes.length; itime++) {
                    long eventTime = importTimes.recordTimes[itime];
                    // Times marked Long.MIN_VALUE are earlier duplicates of the following time,
                    // and they are skipped.
                    if (eventTime == Long.MIN_VALUE)
                        continue;

                    // Some files can have same time for multiple records with different forecast_period
                    GribGridRecord gribGridRecord = null;
                    // For GRIB2 without a file-name reference time, each record supplies its own
                    // valid time and reference time. When the reference time changes, headerSet is
                    // cleared so a new header with the new forecast time is written, and records
                    // from different runs land in separate series.
                    if (detectedFileFormat == FileFormat.grib2 && externalReferenceTime == Long.MIN_VALUE) {
                        gribGridRecord = NetcdfGribUtils.getGribGridRecord(currentParameter.variable, ensembleIndex, itime, qualifierIndex);
                        if (gribGridRecord == null)
                            continue; // no record for this time entry
                        eventTime = gribGridRecord.getValidTime().getTime();
                        if (forecastTime != gribGridRecord.getReferenceTimeInMsecs())
                            headerSet = false;
                        forecastTime = gribGridRecord.getReferenceTimeInMsecs();
                    }

                    // For a NonGeoReferencedGridGeometry of a grib1 file the geometry is taken from the lat lon GDS of the record.
                    if (geometry instanceof NonGeoReferencedGridGeometry && detectedFileFormat == FileFormat.grib1) {
                        gribGridRecord = NetcdfGribUtils.getGribGridRecord(currentParameter.variable, ensembleIndex, itime, qualifierIndex);
                        if (gribGridRecord == null)
                            continue; // no record for this time entry
                        geometry = NetcdfGribUtils.getGeometryFromGrib1LatLonGDS(datafile, gribGridRecord, geometry);
                        contentHandler.setGeometry(geometry);
                    }

                    // False means the handler rejects this series for all times. The rest of the
                    // times for this level and member are skipped, and the ensemble loop
                    // continues.
                    if (!setTimeSeriesHeader(headerSet, currentParameter, ensembleNr, forecastTime, eventTime, geometry))
                        break;
                    headerSet = true;

                    float[] values;
                    // Same HDF test as in parseGeometryAndData, so values are read through the
                    // same path that found the dimensions.
                    if (currentParameter.gridDatatype != null && !dataSet.getFileTypeId().toUpperCase().startsWith("HDF"))
                        values = NetcdfUtils.readCoverageValues(currentParameter.gridDatatype, qualifierIndex, ensembleIndex, itime, geometry);
                    else
                        values = NetcdfUtils.readCoverageValues(dataSet, currentParameter.variable, qualifierIndex, ensembleIndex, itime, geometry);

                    // A grid with any infinite value is dropped whole. Its header stays set, so
                    // later times still join the same series.
                    if (!FloatArrayUtils.containsInfinite(values)) {
                        // Rows are reversed on the same array after the infinity check and before
                        // the values are handed over.
                        if (flip)
                            GridUtils.reverseOrderRows(values, geometry);
                        contentHandler.setTime(eventTime);
                        if (detectedFileFormat != FileFormat.other) {
                            // A record fetched earlier in this iteration for GRIB2 or GRIB1
                            // geometry is reused instead of being looked up again.
                            if (gribGridRecord == null) // reuse record when already obtained
                                gribGridRecord = NetcdfGribUtils.getGribGridRecord(currentParameter.variable, ensembleIndex, itime, qualifierIndex);
                            if (gribGridRecord != null) {
                                // The value resolution is set before applyCurrentFields, so it
                                // goes with these values.
                                float valueResolution = NetcdfGribUtils.getValueResolution(datafile, gribGridRecord);
                                contentHandler.setValueResolution(valueResolution);
                            }
                        }
                        contentHandler.setCoverageValues(values);
                        contentHandler.applyCurrentFields();
                    }
                }
            }
        }
    }

    /**
     * Two numbering schemes. With a file ensemble number, one header is written per series and
     * reused for its later times. Without one, records are counted per EventKey. The first record
     * for a key gets member 0 and writes a header only if none is set yet. Each repeat with the
     * same parameter, qualifier, event time and forecast time gets the next member and always
     * writes a new header; for example, a third record with the same key gets member 2.
     */
    private boolean setTimeSeriesHeader(boolean headerSet, CurrentParameter currentParameter, int fileEnsembleNr, long externalForecastTime, long eventTime, Geometry geometry) {
        if (fileEnsembleNr > -1) {
            if (headerSet)
                return true;
            return setTimeSeriesHeader(currentParameter, fileEnsembleNr, externalForecastTime, geometry);
        } else {
            EventKey key = new EventKey(currentParameter.id, currentParameter.qualifier, eventTime, externalForecastTime);
            Integer ensembleNr = eventEnsembleMap.get(key);
            boolean wanted = true;
            int ens = 0;

            if (ensembleNr != null) {
                ens = ensembleNr;
                ens++;
                wanted = setTimeSeriesHeader(currentParameter, ens, externalForecastTime, geometry);
            } else if (!headerSet)
                wanted = setTimeSeriesHeader(currentParameter, ens, externalForecastTime, geometry);
            // Stores the last member used for this key, which the next repeat increments.
            eventEnsembleMap.put(key, new Integer(ens));
            return wanted;
        }
    }

    private int getEnsembleNumber(final String ensembleId) {
        // A known id keeps its number and a new id gets the next one. For example, ids a, b, a
        // give 0, 1, 0.
        Integer ensembleNr = ensembleMap.get(ensembleId);
        if (ensembleNr != null)
            return ensembleNr;
        lastEnsembleNumber++;
        ensembleMap.put(ensembleId, new Integer(lastEnsembleNumber));
        return lastEnsembleNumber;
    }

    private static class ImportTimes {
        long forecastTime;
        long[] recordTimes;
    }

    /**
     * Read time dimension variable.
     */
    private static ImportTimes getImportTimesFromTimeDimension(final Variable timeVariable, long externalReferenceTime) throws Exception {
        ImportTimes importTimes = new ImportTimes();
        // getDateUnit retries once with amended units when the library rejects the string.
        DateUnit referenceDate = getDateUnit(timeVariable.getUnitsString());

        // An external reference time keeps the units but moves their origin to that time, so
        // offsets count from it.
        if (externalReferenceTime != Long.MIN_VALUE) {
            referenceDate = new DateUnit(0, referenceDate.getTimeUnitString(), new Date(externalReferenceTime));
            importTimes.forecastTime = externalReferenceTime;
        }
        // The forecast time is the origin of the units in use. With an external reference time
        // this equals that time.
        importTimes.forecastTime = referenceDate.getDateOrigin().getTime();

        Array timesArray = timeVariable.read();
        int nTimes = (int) timesArray.getSize();
        long[] times = new long[nTimes];

        // Example: hourly offsets 0, 6, 6, 12 give t, t+6h, t+6h, t+12h. The duplicate check marks
        // the first t+6h invalid, so only the later record at that time is imported. A run of
        // three or more equal times keeps only the last one.
        for (int itime = 0; itime < nTimes; itime++) {
            double timeOffset = timesArray.getDouble(itime);
            Date date = referenceDate.makeDate(timeOffset);
            times[itime] = date.getTime();

            // Give invalid time when duplicate found.
            if (itime > 0 && times[itime] == times[itime - 1])
                times[itime - 1] = Long.MIN_VALUE;
        }

        importTimes.recordTimes = times;
        return importTimes;
    }

    private static ImportTimes getImportTimesFromDateTimeVariables(NetcdfDataset dataSet) throws Exception {
        // Separate date and time variables are tried first. A single date-time variable is the
        // fallback when no date variable exists.
        Variable dateVariable = NetcdfUtils.findDateVariable(dataSet);
        Variable timeVariable = NetcdfUtils.findTimeVariable(dataSet);

        if (dateVariable == null) {
            Variable dateTimeVariable = NetcdfUtils.findVariableByStandardNameAndVariableName(dataSet, "time", NetcdfUtils.TIME_VARIABLE_NAMES);
            if (dateTimeVariable == null)
                return null;
            long[] times = NetcdfUtils.readTimes(dateTimeVariable);
            // Null or empty times give null, so the caller writes a single grid at a fallback
            // time.
            if (times == null || times.length < 1)
                return null;
            ImportTimes importTimes = new ImportTimes();
            importTimes.recordTimes = times;
            importTimes.forecastTime = Long.MIN_VALUE;
            return importTimes;
        }

        long[] times = getImportTimes(dateVariable, timeVariable);
        if (times == null)
            return null;

        ImportTimes importTimes = new ImportTimes();
        importTimes.recordTimes = times;
        importTimes.forecastTime = Long.MIN_VALUE;

        // The forecast time is the first entry of the forecast date and time variables when both
        // exist. Otherwise it is the first record time. If both exist but cannot be parsed, it
        // stays Long.MIN_VALUE.
        Variable forecastDateVariable = NetcdfUtils.findForecastDateVariable(dataSet);
        Variable forecastTimeVariable = NetcdfUtils.findForecastTimeVariable(dataSet);
        if (forecastDateVariable != null && forecastTimeVariable != null) {
            long[] forecastTimes = getImportTimes(forecastDateVariable, forecastTimeVariable);
            if (forecastTimes != null && forecastTimes.length > 0)
                importTimes.forecastTime = forecastTimes[0];
        } else
            importTimes.forecastTime = times[0];

        return importTimes;
    }


    /**
     * Returns null when the date and time variables differ in length or when any value fails to
     * parse, so a partial result is never returned.
     */
    private static long[] getImportTimes(Variable dateVariable, Variable timeVariable) throws IOException {
        // * Read binary date data to a string
        // and parse it to a date
        DecimalFormat[] tmp = new DecimalFormat[1];
        FastDateFormat dateTimeFormat = createDateFormat(dateVariable, timeVariable, tmp);
        DecimalFormat timeNumberFormat = tmp[0];
        Array validDate = dateVariable.read();
        int ntimes = (int)validDate.getSize();
        Array validTime = null;
        long fixedTime = 0;
        // check if time also is present or the date contains integer date/time
        if (timeVariable != null) {
            validTime = timeVariable.read();
            if (ntimes != validTime.getSize())
                return null;
        } else {
            // Inspect time format contained in the date variable
            String dateFmt = dateTimeFormat.toPattern();
            final String dateStr = String.valueOf(validDate.getLong(0));    // read value as string
            if (dateFmt.length() > dateStr.length()) {
                final String newFmt = dateFmt.substring(0, dateStr.length());
                dateTimeFormat = FastDateFormat.getInstance(newFmt, TimeZoneUtils.GMT, Locale.US, null);
                fixedTime = parseTime("HHmm", dateFmt.substring(dateStr.length()).trim());
            }
        }

        long[] times = new long[ntimes];
        try {
            for (int i = 0; i < times.length; i++) {
                if (validTime != null) {
                    // Time values are zero-padded to the width of the time units, so 930 with
                    // HHmmss becomes 000930. The padded time is joined to the date with a space
                    // before parsing with the combined format.
                    String strTime = timeNumberFormat.format(validTime.getLong(i));
                    times[i] = dateTimeFormat.parseToMillis(validDate.getLong(i) + " " + strTime);
                } else
                    times[i] = dateTimeFormat.parseToMillis(String.valueOf(validDate.getLong(i))) + fixedTime;
            }
        } catch (ParseException e) {
            return null;
        }

        return times;
    }

    /**
     * Set header of internal time series.
     *
     * @param currentParameter   is current parameter
     * @param ensembleMemberIndex is ensemble member index
     * @param forecastTime        is the time of the forecast
     * @param geometry           is the grid geometry
     * @return true when data must be kept.
     */
    private boolean setTimeSeriesHeader(final CurrentParameter currentParameter, final int ensembleMemberIndex, final long forecastTime, final Geometry geometry) {
        // A new header is built on every call and nothing is cached, so the callers decide when a
        // new series starts.
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId(currentParameter.id);
        header.setStandardName(NetcdfUtils.getStandardName(currentParameter.variable));
        if (currentParameter.unit != null)
            header.setUnit(currentParameter.unit);
        if (currentParameter.qualifier != null)
            header.setQualifierIds(new String[]{currentParameter.qualifier});
        if (ensembleMemberIndex != -1)
            header.setEnsembleMemberIndex(ensembleMemberIndex);
        // The forecast time is set only when it is known, later than DateUtils.YEAR1000 and
        // non-zero. A missing or very early reference time leaves the header without one.
        if (forecastTime != Long.MIN_VALUE && forecastTime > DateUtils.YEAR1000 && forecastTime != 0)
            header.setForecastTime(forecastTime);
        header.setGeometry(geometry);

        if (logGridSizeAsLocation)
            header.setLocationId(Long.toString(geometry.getRows() * geometry.getCols()));

        contentHandler.setTimeSeriesHeader(header);
        return !contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected();
    }

    /**
     * Read dimension array when the dimension exists.
     *
     * @param currentParameter   is the current parameter
     * @param dimensionIndex      is the index of the dimension.
     * @param axisType            the axis type to search
     */
    private Array getDimensionArray(CurrentParameter currentParameter, int dimensionIndex, AxisType axisType, DataType[] dataType) throws IOException {
        // Reset first, so that a missing dimension variable leaves null for the caller.
        dataType[0] = null;
        Variable dimVariable;
        if (currentParameter.gridDatatype != null)
            dimVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.gridDatatype, axisType, dimensionIndex);
        else
            dimVariable = NetcdfUtils.getDimensionVariable(dataSet, currentParameter.variable, axisType, dimensionIndex);
        if (dimVariable == null)
            return ARRAY_NONE;

        dataType[0] = dimVariable.getDataType();
        return dimVariable.read();
    }

    /**
     * Turns units strings into date patterns. Date units YYYYmmDD become yyyyMMdd, time units
     * hhMMSS become HHmmss, and the time decimal format gets one zero per character of the time
     * pattern, here 000000. UTC is removed only when it does not start the string. If building the
     * format throws, yyyyMMdd plus HHmmss in GMT is used, and the decimal format keeps whatever
     * value was assigned before the failure.
     */
    private static FastDateFormat createDateFormat(Variable dateVariable, Variable timeVariable, DecimalFormat[] timeDecimalFormat) {
        // * create time format & decimal format
        String dateFmt = dateVariable.getUnitsString();
        if (dateFmt.indexOf("UTC") > 0)
            dateFmt = TextUtils.replaceAll(dateFmt, "UTC", "").trim();
        dateFmt = TextUtils.replaceAll(dateFmt, "Y", "y");
        dateFmt = TextUtils.replaceAll(dateFmt, "m", "M");
        dateFmt = TextUtils.replaceAll(dateFmt, "D", "d");

        dateFmt = amendYearInDateFormat(dateFmt);

        String timeFmt = null;
        if (timeVariable != null) {
            timeFmt = timeVariable.getUnitsString();
            if (timeFmt.indexOf("UTC") > 0)
                timeFmt = TextUtils.replaceAll(timeFmt, "UTC", "").trim();
            timeFmt = TextUtils.replaceAll(timeFmt, "h", "H");  // try to use 24 h clock
            timeFmt = TextUtils.replaceAll(timeFmt, "M", "m");
            timeFmt = TextUtils.replaceAll(timeFmt, "S", "s");
        }
        timeDecimalFormat[0] = new DecimalFormat("000000");
        try {
            if (timeFmt == null)    // time is typically set in date
                return FastDateFormat.getInstance(dateFmt, TimeZoneUtils.GMT, Locale.US, null);
            else {
                String fmt = TextUtils.padLeft("", timeFmt.length(), '0');
                timeDecimalFormat[0] = new DecimalFormat(fmt);
                return FastDateFormat.getInstance(dateFmt, timeFmt, TimeZoneUtils.GMT, Locale.US, null);
            }
        } catch (Exception e) {
            log.warn("Cannot create FastDateFormat from date(" + dateFmt + ") and time(" + timeFmt + ") formats coded in the file ! " + "The following format wil be used: yyyyMMdd HHmmss GMT");
            return FastDateFormat.getInstance("yyyyMMdd", "HHmmss", TimeZoneUtils.GMT, Locale.US, null);
        }
    }

    /**
     * Widens the year field to four letters. yyyy is left alone; otherwise the first yyy, yy or y
     * is replaced, so yyMMdd becomes yyyyMMdd. A pattern without y is returned unchanged.
     */
    public static String amendYearInDateFormat(String fmt) {
        if (fmt.contains("yyyy"))
            return fmt;
        if (fmt.contains("yyy"))
            return TextUtils.replaceFirst(fmt, "yyy", "yyyy");
        if (fmt.contains("yy"))
            return TextUtils.replaceFirst(fmt, "yy", "yyyy");
        if (fmt.contains("y"))
            return  TextUtils.replaceFirst(fmt, "y", "yyyy");
        return fmt;
    }

    /**
     * Parse a time value from a pattern.
     *
     * @param pattern is the pattern reported when parsing fails
     * @param time    is the time as string.
     * @return The parsed time. When an error occurs 0 is returned.
     */
    private static long parseTime(String pattern, String time) {
        // The format is always HHmm, and the pattern argument only appears in the error message. A
        // failure yields 0, so no offset is added.
        FastDateFormat fmt = FastDateFormat.getInstance("HHmm", TimeZoneUtils.GMT, Locale.US, null);
        // hours and minutes can be outside their normal ranges
        fmt.setLenient(true);
        try {
            return fmt.parseToMillis(time);
        } catch (ParseException e) {
            log.error("Cannot parse '" + time + "' using format '" + pattern + "' " + e.getMessage());
            return 0;
        }
    }


    /**
     * Identity of a record for ensemble counting. equals and hashCode use all four fields, with
     * null-safe string comparison, so keys that differ only in forecast time are counted
     * separately.
     */
    private static class EventKey {
        String par;
        String qual;
        long tim;
        private long externalForecastTime;

        EventKey(String param, String qualifier, long time, long externalForecastTime) {
            par = param;
            qual = qualifier;
            tim = time;
            this.externalForecastTime = externalForecastTime;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            final EventKey eventKey = (EventKey) o;

            if (externalForecastTime != eventKey.externalForecastTime)
                return false;
            if (tim != eventKey.tim)
                return false;
            if (par != null ? !par.equals(eventKey.par) : eventKey.par != null)
                return false;
            return qual != null ? qual.equals(eventKey.qual) : eventKey.qual == null;
        }

        @Override
        public int hashCode() {
            int result = par != null ? par.hashCode() : 0;
            result = 31 * result + (qual != null ? qual.hashCode() : 0);
            // Folds each long into an int the same way Long.hashCode does, keeping the hash
            // consistent with equals.
            result = 31 * result + (int) (tim ^ (tim >>> 32));
            result = 31 * result + (int) (externalForecastTime ^ (externalForecastTime >>> 32));
            return result;
        }
    }

    /**
     * Get parameter no from variable
     *
     * @param variable is the variable.
     * @return The parameter number. When attribute is not set the variable name is returned
     */
    private static String getParameterNumber(final Variable variable) {
        // Example: a numeric value 11 stored as an integer gives the id 11, while the same value
        // stored as a floating type gives 11.0.
        Attribute attr = variable.findAttribute("GRIB_param_number");
        if (attr == null) {
            log.warn("Variable " + variable.getName() + ": attribute 'GRIB_param_number' not found !");
            return variable.getName();
        }
        Number number = attr.getNumericValue();
        if (number == null) {
            log.warn("Variable " + variable.getName() + " : value of attribute 'GRIB_param_number' is not a number !");
            return variable.getName();
        }
        return String.valueOf(number);
    }

    /**
     * Get forecast time from file name
     *
     * @param fileName is the file name.
     * @return The forecast time
     * @throws IOException when the forecast time can't be parsed.
     */
    private long getForecastTimeFromFileName(final String fileName) throws IOException {
        try {
            FastDateFormat res = FastDateFormat.getInstance(fileNameForecastCreationDateTimePattern, TimeZoneUtils.GMT, Locale.US, null);
            // Literal text in the pattern is matched without regard to letter case.
            res.setIgnoreCaseLiterals(true);
            return res.parseToMillis(fileName);
        } catch (ParseException e) {
            throw new IOException("Can not parse forecast creation time from file name " + fileName + " using pattern " + fileNameForecastCreationDateTimePattern);
        }
    }

    private void debugParameterInfo(final CurrentParameter currentParameter) {
        // For non-GRIB formats, only the id and the long name are logged. GRIB variables also show
        // their GRIB_param_id values joined by commas, or unknown when that attribute is missing.
        if (detectedFileFormat == NetcdfGridDatasetTimeSeriesParser.FileFormat.other)
            log.debug("Parameter id (shortname)=" + currentParameter.id + ", longname=" + currentParameter.name);
        else {
            StringBuffer id = new StringBuffer("unknown");
            Attribute attr = currentParameter.variable.findAttributeIgnoreCase("GRIB_param_id");
            if (attr != null) {
                id = new StringBuffer("");
                Array res = attr.getValues();
                final int n = (int) res.getSize();
                for (int i = 0; i < n; i++) {
                    if (i > 0)
                        id.append(',');
                    id.append(res.getObject(i).toString());
                }
            }
            log.debug("Parameter id (shortname)=" + currentParameter.id + ",  longname=" + currentParameter.name + ",  Grib parameter=" + id);
        }
    }

    private static DateUnit getDateUnit(String unitsString) throws Exception {
        try {
            // The string is first tried as given. On failure it is retried once with the amended
            // string, and a second failure propagates to the caller.
            return new DateUnit(unitsString);
        } catch (Exception e) {
            String res = amendUnitsString(unitsString);
            return new DateUnit(res);
        }
    }

    // When the units string contains "since" and "day", it is rewritten to "days since ...",
    // otherwise it is returned unchanged.
    private static String amendUnitsString(String string) {
        // Example: calendar day since X becomes days since X. Everything before since is dropped.
        // The day test looks at the whole string, so day appearing after since also triggers the
        // rewrite.
        int i = string.indexOf("since");
        if (i == -1)
            return string;

        int j = string.indexOf("day");
        if (j == -1)
            return string;
        return "days " + string.substring(i);
    }
}
