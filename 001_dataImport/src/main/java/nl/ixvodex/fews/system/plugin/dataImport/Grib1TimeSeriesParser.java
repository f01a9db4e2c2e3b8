/*
 * Reads GRIB1 grid data from a stream and passes each parameter's grids, date by date, to a
 * TimeSeriesContentHandler as coverage time series. parse stores the stream and handler, then
 * parseGribFile loads the optional XML configuration that maps parameter ids to level codes. It
 * then opens the GRIB data, takes the base and forecast times from the first record, and loops
 * over every parameter type id, and over ensemble members in GRIB mode. For each pass it resolves
 * one grid geometry, one level and the list of dates before streaming the values. The helpers
 * share state through fields (gribFile, parameters, the forecast times, the configuration and the
 * handler), so they only work after parseGribFile has filled them.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.jgrib.GribFile;
import net.sourceforge.jgrib.GribGDSLatLon;
import net.sourceforge.jgrib.GribPDSLevel;
import net.sourceforge.jgrib.GribRecord;
import net.sourceforge.jgrib.GribRecordGDS;
import net.sourceforge.jgrib.GribRecordPDS;

import nl.ixvodex.fews.castor.GribTimeSeriesReaderComplexType;
import nl.ixvodex.fews.castor.RecordDefinition;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.NonGeoReferencedGridGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

/**
 * Every parse call overwrites the instance fields with state for that parse, so one instance
 * handles one parse at a time.
 */
public class Grib1TimeSeriesParser implements BinaryParser<TimeSeriesContentHandler> {
    
    private static final Logger log = Logger.getLogger(Grib1TimeSeriesParser.class);
    public static final int GRIBBASIC = 0;
    public static final int GRIB = 1;
    /**
     * Sentinel that GribReaderConfiguration.getLevel returns when the configuration has no entry
     * for a parameter; getParameterRecords then takes the level code from the GRIB file itself.
     */
    public static final int NO_LEVEL = Integer.MIN_VALUE;
    /**
     * GRIBBASIC looks records up by a string parameter id without an ensemble index. GRIB uses the
     * integer lookups with an ensemble index and turns on the ensemble loop in parseGribFile.
     */
    private int readerType = GRIBBASIC;
    private boolean isValidGrib = false;
    private String filename = null;
    private InputStream inputStream = null;
    private String virtualFileName = "inputStream";
    private String configFilename = null;
    /**
     * With "SW" the rows of every grid are reversed before they reach the handler; "NW" passes the
     * values through unchanged.
     */
    private String gridStartPoint = "NW";
    private GribFile gribFile = null;
    private String[] parameters = null;
    /**
     * When true, every grid is stamped with forecastTime instead of its own record date, and the
     * per-time rejection check is skipped.
     */
    private boolean gribRecordTimeIgnore = false;
    /**
     * Base time of the first record, written as the forecast time of every time series header.
     */
    private long externalForecastTime = 0L;
    /**
     * Forecast time of the first record; it is used as a grid time only when gribRecordTimeIgnore
     * is set.
     */
    private long forecastTime = 0L;    
    private GribReaderConfiguration gribReaderConfiguration;

    //dependent on the parsed time series:
    private TimeSeriesContentHandler contentHandler;
    
    /**
     * Checks the arguments before storing anything; the start point is compared without regard to
     * case. A null configFilename is allowed and means that level codes are always read from the
     * GRIB file.
     */
    public Grib1TimeSeriesParser(int readerType, String configFilename, String gridStartPoint) {
        if (readerType != GRIBBASIC && readerType != GRIB)
            throw new IllegalArgumentException(
                    "readerType must be GRIBBASIC or GRIB");
        if (gridStartPoint == null)
            throw new IllegalArgumentException("gridStartPoint == null");
        if (!gridStartPoint.equalsIgnoreCase("NW")
                && !gridStartPoint.equalsIgnoreCase("SW"))
            throw new IllegalArgumentException(
                    "gridStartPoint must be NW or SW. "
                    + "Only flipping from SW supported !");
        this.readerType = readerType;
        this.configFilename = configFilename;
        this.gridStartPoint = gridStartPoint;
    }    
    
    /**
     * Entry point from the BinaryParser interface: it records the stream and the name used in
     * messages, then runs the full parse.
     */
    @Override
    public void parse(BufferedInputStream inputStream, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.inputStream = inputStream;
        this.virtualFileName = virtualFileName;
        parse(contentHandler);
    }
    
    private void parse(TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        contentHandler = timeSeriesContentHandler;
        parseGribFile();
    }

    /**
     * The configuration is checked before the GRIB data is opened, so a bad configuration fails
     * fast with an IOException. firstForecast and lastForecast stay 0 outside ensemble GRIB mode,
     * so the inner loop then runs once with index 0.
     */
    public void parseGribFile() throws Exception {
        //read configuration file
        gribReaderConfiguration = new GribReaderConfiguration(configFilename);
        if (!gribReaderConfiguration.isConfigFileValid()) {
           isValidGrib = false;
           throw new IOException("Grib configuration file if not valid !");
        }
        isValidGrib = readGribFile();
        if (!isValidGrib) {
            throw new IOException(virtualFileName + ": is not a valid GRIB file.");
        }
        parameters = gribFile.getTypeIds();
        //forecast range (only for grib format)
        int firstForecast = 0;
        int lastForecast = 0; 
        // Example: with a minimum ensemble number of 0, 10 ensembles and no control forecast,
        // firstForecast becomes max(1, 0) = 1, and members 1 through 10 are read inclusive.
        if ((readerType == GRIB) && gribFile.getIsEnsemble()) {
            firstForecast = gribFile.getMinimumEnsembleNumber();
            lastForecast = gribFile.getNumberOfEnsembles();
            if (!gribFile.getIsControlForecast())
                firstForecast = Math.max(1, firstForecast);
        }
        for (int i = 0; i < parameters.length; i++) {
            for (int j = firstForecast; j <= lastForecast; j++)
                getParameterRecords(parameters[i], j);
        }
    }
          
    /**
     * The data counts as valid only when there is at least one light record. The forecast times
     * come from the first record alone, so every series produced by this parse shares them.
     */
    private boolean readGribFile() throws Exception {
        boolean isValidFile = false;
        if (filename != null)
            gribFile = new GribFile(filename);
        else
            gribFile = new GribFile(inputStream);
        GribRecord[] gribLight = gribFile.getLightRecords();
        if (gribLight.length > 0) {
            getForecastTimes(gribLight[0].getPDS());
            isValidFile = true;
        }
        return isValidFile;
    }
    
    /**
     * Builds a space-separated list of the file's parameter ids, with a trailing space; it is used
     * only in the debug message for a missing geometry.
     */
    private StringBuffer getGrigFileParametersInfo() {
        StringBuffer info = new StringBuffer();
        for (int i = 0; i < parameters.length; i++) {
            info.append(parameters[i] + ' ' );
        }
        return info;
    }
    
    /**
     * Handles one parameter for one ensemble index. A non-numeric id, a missing geometry or a
     * missing level only logs and returns, so the remaining parameters are still read. An empty
     * date list throws from getDates and stops the whole parse.
     */
    private void getParameterRecords(String parameter,int forecastIndex) throws Exception {
        int parameterId;
        try {
            parameterId = parseInteger(parameter);
        }
        catch (IOException e) {
            log.error("Parameter '" + parameter 
                                       + "' is not valid, it has not a numeric value !", e);
            return;
        }
        GribRecordGDS gds = getGeometryRecord(parameterId);
        if (gds == null)
            return;
        // A level configured for this parameter takes priority over the level types found in the
        // file.
        int levelCode = gribReaderConfiguration.getLevel(parameterId);
        if (levelCode == NO_LEVEL) {
            //retrieve levelCode from grib file
            levelCode = getLevelCode(parameterId, gds);
        }
        GribPDSLevel level = getGridLevel(parameterId, gds, levelCode);
        if (level == null)
            return;
        Date[] dates = getDates(parameterId, gds, level, forecastIndex);

        //retrieve UNIT from grib file
        GribRecord record = getGribRecord(parameterId, gds, level, dates[0], forecastIndex);
        String paramUnit = record.getUnit();    
        
        //check timeseries header    
        DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        timeSeriesHeader.setParameterId(parameter);
        timeSeriesHeader.setForecastTime(externalForecastTime);
        if (paramUnit != null && paramUnit.length() > 0)
            timeSeriesHeader.setUnit(paramUnit);        
        timeSeriesHeader.setEnsembleMemberIndex(forecastIndex);
        contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
        // The header is announced before any grid is read, so a series the handler rejects for all
        // times costs no record decoding.
        if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
            return;
        parseRecords(parameterId, forecastTime, gds, level, dates, forecastIndex);
    }

    private void getForecastTimes(GribRecordPDS pds) {
        externalForecastTime = pds.getLocalBaseTime().getTimeInMillis();
        forecastTime = pds.getLocalForecastTime().getTimeInMillis();
    }

    /**
     * Takes the first grid geometry the file lists for the parameter; any further geometries are
     * ignored apart from a debug message.
     */
    private GribRecordGDS getGeometryRecord(int parameterId) {
        GribRecordGDS[] gdsArray = gribFile.getGridsForType(parameterId);
        if (gdsArray.length < 1) {
            if (log.isDebugEnabled())
                log.debug(virtualFileName 
                                           + ": no grid geometry found for parameter " 
                                           + parameterId+  ",\n" 
                                           + "available parameters in this file: " + getGrigFileParametersInfo());
            return null;
        }
        if (gdsArray.length > 1 && log.isDebugEnabled())
            log.debug(virtualFileName + ": " + gdsArray.length
                                       + " grid geometry available for " + parameterId
                                       + ", only the first geometry will be used !");
        return gdsArray[0];
    }

    /**
     * Non-lat/lon grids get a geometry that holds only the row and column counts. Lat/lon grids
     * get a regular WGS84 grid anchored at the centre of the upper-left cell, with the cell size
     * found by dividing the span between the first and last cell centres by the number of
     * intervals.
     */
    private static Geometry getGeometry(GribRecordGDS gds) {
    	if (!(gds instanceof GribGDSLatLon)) {
            //default only for non-geographic grids
            return NonGeoReferencedGridGeometry.create(gds.getGridNY(), gds.getGridNX());
    	}
        
        double firstCellCenterLat = gds.getGridLat1();
        double firstCellCenterLon = gds.getGridLon1();
        double lastCellCenterLat = gds.getGridLat2();
        double lastCellCenterLon = gds.getGridLon2();
        
        // unwrap the last longitude so it lies in the scan direction of the first one
        if (gds.getGridDX() > 0 && lastCellCenterLon < firstCellCenterLon) {
        	lastCellCenterLon +=360;
        }
        if (gds.getGridDX() < 0 && lastCellCenterLon > firstCellCenterLon) {
        	lastCellCenterLon -=360;
        }   
        double gridWidth = Math.abs(lastCellCenterLon - firstCellCenterLon);
        double gridHeight = Math.abs(lastCellCenterLat - firstCellCenterLat);
        double cellWidth = gridWidth / (gds.getGridNX() - 1);
        double cellHeight = gridHeight / (gds.getGridNY() - 1);
       
        // A positive DY is read as rows running northward, which makes the last latitude the top
        // row. A positive DX makes the first longitude the western edge.
        double upperLeftCellCenterLat = gds.getGridDY() > 0 ? lastCellCenterLat : firstCellCenterLat;
        double upperLeftCellCenterLon = gds.getGridDX() > 0 ? firstCellCenterLon : lastCellCenterLon;
        // Brings the anchor longitude into the range -180 to 180; for example, 350 becomes -10.
        if (upperLeftCellCenterLon > 180) {
                upperLeftCellCenterLon -= 360;
        }
        if (upperLeftCellCenterLon < -180) {
                upperLeftCellCenterLon += 360;
        }

        GeoPoint firstCellCenter = new Wgs1984Point(upperLeftCellCenterLat, upperLeftCellCenterLon);
        return RegularGridGeometry.create(GeoDatum.WGS_1984, firstCellCenter, 
        		cellWidth, cellHeight, gds.getGridNY(), gds.getGridNX());
    }

    /**
     * When the file holds more or fewer than one level type for this parameter and grid, the first
     * type is used and a warning names the first level of that type.
     */
    private int getLevelCode(int parameterId, GribRecordGDS gds) {
        int[] levelTypes = gribFile.getZunitsForTypeGrid(parameterId, gds);
        //select the levelCode of the first level
        if (levelTypes.length != 1) {
            GribPDSLevel[] levels = gribFile.getLevelsForTypeGridUnit(parameterId, gds, levelTypes[0]);
            log.warn(virtualFileName 
                                       + "  there are more " 
                                       + "levels for the parameter " 
                                       + parameterId 
                                       + " ! The values for the level " 
                                       + levelTypes[0] 
                                       + " (" + levels[0].getName() 
                                       + ',' + levels[0].getUnits() 
                                       + ") will be taken." 
                    ); 
        }
        return levelTypes[0];
    }
    
    /**
     * Returns the first matching level and warns when there are several. It returns null after
     * logging an error when there is none, so the caller skips the parameter.
     */
    private GribPDSLevel getGridLevel(int parameterId, GribRecordGDS gds, int levelCode) {
        GribPDSLevel level = null;
        GribPDSLevel[] levels = gribFile.getLevelsForTypeGridUnit(parameterId, gds, levelCode);
        if (levels.length > 0) {
            if (levels.length > 1) 
                log.warn(virtualFileName 
                                           + "  there are more " 
                                           + "levels for parameter " 
                                           + parameterId 
                                           + " and levelCode " + levelCode + "! The values for the level " 
                                           + levels[0].getIndex() 
                                           + '(' + levels[0].getName() 
                                           + ',' + levels[0].getUnits() 
                                           + ") will be taken." 
                        ); 
                              
            level = levels[0];
        }
        else{
            log.error(virtualFileName
                                       + ": the level code " + levelCode 
                                       + " for parameter " + parameterId 
                                       + " not found in this file !");
        }        
        return level;
    }

    /**
     * GRIBBASIC uses the string-id lookup, which ignores the ensemble index, while GRIB passes
     * forecastIndex. A null or empty result throws, which stops parseGribFile for every remaining
     * parameter.
     */
    private Date[] getDates(int parameterId, GribRecordGDS gds, GribPDSLevel level, int forecastIndex) throws Exception {
        Date[] dates;
        if (readerType == GRIBBASIC) {
            dates = gribFile.getDatesForTypeGridLevel(String.valueOf(parameterId), gds, level);
        }
        else
            dates = gribFile.getDatesForTypeGridLevel(parameterId, gds, level,forecastIndex);
        if (dates == null || dates.length < 1)
            throw new Exception("no dates for the parameter ! " + parameterId  + "and forecast nr " + forecastIndex );
        return dates;
    }

    /**
     * Picks the same lookup variant as getDates, so a record is always fetched the way its dates
     * were found, keyed by the level's numeric value and the date.
     */
    private GribRecord getGribRecord(int parameter, GribRecordGDS gds, GribPDSLevel level
    , Date date, int forecastIndex) throws Exception {
        GribRecord gribRecord;
        if (readerType == GRIBBASIC) {
            gribRecord =  gribFile.getRecord(String.valueOf(parameter), gds, level.getLevel(), date);
        }
        else
            gribRecord =  gribFile.getRecord(parameter, gds, level.getLevel(), date,forecastIndex);
        return gribRecord;
    }
    
    /**
     * For each date it sets the time, checks for rejection, reads the record, reorients the values
     * and commits them with applyCurrentFields. The geometry is built once per parameter and
     * passed again for every grid.
     */
    private void parseRecords(int parameter, long forecastTime, GribRecordGDS gds
                              , GribPDSLevel level, Date[] dates, int forecastIndex) throws Exception {
    	Geometry geometry = getGeometry(gds);
        if (geometry == null)
            return;

      for (int count = 0; count < dates.length; count++) {
        Date date = dates[count];
        //check time 
        if(gribRecordTimeIgnore)
            contentHandler.setTime(forecastTime);
        //check if the current time is valid:
        else {
            // The time has to be set before the rejection check, because the handler judges the
            // current time.
            contentHandler.setTime(date.getTime());
            if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
                continue;
        }

        GribRecord record = getGribRecord(parameter, gds, level, date, forecastIndex);        
          //check geometry
          assert (record.getGDS().equals(gds));
          
          //get grid values
          float[] values = record.getValues();
          //free grib resources
          record.dispose();
          //reverse order rows in grid if not correct orientation
          if (gridStartPoint.equalsIgnoreCase("SW"))
              GridUtils.reverseOrderRows(values, geometry);
          contentHandler.setGeometry(geometry);
          
          contentHandler.setValueResolution(record.getScale());
          contentHandler.setCoverageValues(values);
          contentHandler.applyCurrentFields();
      }
    }

    /**
     * Wraps NumberFormatException in IOException, which is the one exception type that
     * getParameterRecords catches to skip a non-numeric parameter id.
     */
    private int parseInteger(String str) throws IOException 
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }
    
    /**
     * Loads the optional XML configuration that maps GRIB parameter ids to level ids. A null file
     * name leaves an empty map and a valid state. A missing file, an unmarshalling failure, a
     * non-numeric id or a duplicate parameter id marks the configuration invalid, and
     * parseGribFile then refuses to parse.
     */
    private class GribReaderConfiguration
    {
        private boolean configFileValid = true;
        private String configFilename;
        private Map<Integer, Integer> recordDefinitionMap = new HashMap<>();
        
        @SuppressWarnings({"OverlyBroadThrowsClause", "OverlyLongMethod"})
        public GribReaderConfiguration(String configFilename)
        {
            this.configFilename = configFilename;
            if (configFilename != null)
            {
                File file = new File(configFilename);
                if (!file.exists())
                {
                    log.error(configFilename + " not found !");
                    configFileValid = false;
                }
                else 
                    recordDefinitionMap = unmarshalConfiguration(file);
            }
        }

        public String getConfigFilename()
        {
            return configFilename;
        }

        public boolean isConfigFileValid()
        {
            return configFileValid;
        }
        
        /**
         * Returns the configured level id, or NO_LEVEL when the parameter is not listed.
         */
        public int getLevel(int parameterId)
        {
            Integer levelId = recordDefinitionMap.get(new Integer(parameterId));
            if (levelId != null)
                return levelId;
            return NO_LEVEL;
        }
        
        /**
         * Unmarshals the file with Castor into the generated reader type. Any exception is logged,
         * marks the configuration invalid and yields an empty map. The reader is closed by
         * try-with-resources.
         */
        private Map<Integer, Integer> unmarshalConfiguration(File configurationFile) {
            Map<Integer, Integer> recordMap = new HashMap<>();

            try (Reader reader = new BufferedReader(new FileReader(configurationFile))) {
                Unmarshaller unmarshaller = new Unmarshaller(GribTimeSeriesReaderComplexType.class);
                InputSource source = new InputSource(reader);
                source.setSystemId(configurationFile.toString());
                GribTimeSeriesReaderComplexType gribTimeSeriesReaderComplexType = (GribTimeSeriesReaderComplexType) unmarshaller.unmarshal(source);
                recordMap = createRecordMap(gribTimeSeriesReaderComplexType.getRecordDefinition());
            } catch (Exception e) {
                configFileValid = false;
                log.error(configFilename + ": this grib reader configuration is invalid:" + "\n" 
                        + ExceptionUtils.getMessage(e) , e);
            }

            return recordMap;
        }
     
        /**
         * Stops at the first bad entry and keeps the entries read before it; the invalid flag
         * stops parsing anyway. Example: the entries (" 11 ", "1") and ("11", "2") trim to the
         * same id 11, so the second entry is a duplicate and the configuration becomes invalid.
         */
        private Map<Integer, Integer> createRecordMap(RecordDefinition[] recordDefinition)
        {
            Map<Integer, Integer> recordMap = new HashMap<>();
            if (recordDefinition == null)
                return recordMap;
            Integer parId;
            Integer levelId;
            for (int i = 0, n = recordDefinition.length; i < n; i++) {
                String strParId = recordDefinition[i].getParameterId().trim();                
                String strLevelId = recordDefinition[i].getLevelId().trim();                
                parId = getIntegerValue(strParId);
                if (parId == null) {
                    configFileValid = false;
                    log.error(configFilename + ": parameter Id is not a number - " + strParId + ". You should specify parameter Id's as they are used in grib file itself !");
                    break;
                }
                levelId = getIntegerValue(strLevelId);
                if (levelId == null) {
                    configFileValid = false;
                    log.error(configFilename + ": level Id is not a number - " + strLevelId + ". You should specify level Id's as they are used in grib file itself !");
                    break;
                }
                if (recordMap.get(parId) != null) {
                    configFileValid = false;
                    log.error(configFilename + ": parameterId " + strParId + " is specified more than once !");
                    break;
                }
                recordMap.put(parId, levelId);
            }
            
            return recordMap;
        }

        /**
         * Returns null for null, empty or non-numeric text instead of throwing, so createRecordMap
         * can report which id was bad.
         */
        private Integer getIntegerValue(String valueText)
        {
            Integer intValue = null;
            if (valueText != null && valueText.length() > 0) {
                try
                {
                    int value = Integer.parseInt(valueText);
                    intValue = new Integer(value);
                }
                catch (NumberFormatException e)
                {   
                    //do nothing
                }
            }    
            return intValue;
        }
        
    }    
}
