/*
 * Reads an XML layout of Station elements that hold SetofValues blocks of dated Value elements, as
 * a SAX filter, and turns each SetofValues block into one TimeSeriesArray. startElement and
 * endElement track nesting with the inStation and inSetofValues flags and copy station and block
 * attributes into fields. A SetofValues start builds the header and the array that later Value
 * elements write into, and its end cleans the array and files it. characters gathers element text
 * into headerItem while catchValue is set, and endElement hands that text to storeValue or keeps
 * it as the description. Every structural or attribute error goes through super.error, which the
 * installed ParseErrorHandler turns into a thrown exception that ends the parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import nl.ixvodex.fews.system.data.config.flagConversions.FlagConversions;
import nl.ixvodex.fews.system.data.config.idmap.ExternalId;
import nl.ixvodex.fews.system.data.config.idmap.IdMap;
import nl.ixvodex.fews.system.data.config.idmap.InternalIds;
import nl.ixvodex.fews.system.data.config.region.Parameter;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversion;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversions;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.fews.system.plugin.common.EaTimeSeriesHeader;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A value must have a date.
 * <p/>
 * The characters method collects all text chunks of one Value or Description element.
 */
@Deprecated
public class DeprecatedEaTimeSeriesContentHandler extends XMLFilterImpl {
    private static final Logger log = Logger.getLogger(DeprecatedEaTimeSeriesContentHandler.class);

    /**
     * Parses a value's date and time together, a block's start time, and any value the date-only
     * path cannot handle; the constructor makes it lenient and sets it to GMT.
     */
    private SimpleDateFormat         dateTimeFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only parser for the fast path, which adds a separately parsed time of day; setTimeZone
     * sets it to null for zones with daylight saving, and that turns the fast path off.
     */
    private SimpleDateFormat         dateFormat       = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Millis of the last date parsed with dateFormat, kept together with its text so that
     * consecutive values on the same date parse the date only once; Long.MIN_VALUE with null text
     * means there is no usable cache.
     */
    private long                     lastParsedDate   = Long.MIN_VALUE;
    private String                   lastParsedDateText;
    private static final float MISSINGVALUE     = Float.NaN;
    /**
     * Values that storeValue treats as missing; setMissingValues replaces the whole array.
     */
    private       float[]     missingValue     = new float[]{MISSINGVALUE};
    /**
     * Attribute names read from each Value; flags holds their parsed ints by index, with 0 when an
     * attribute is absent, though only flags[0] reaches the stored flag.
     */
    private       String[]    flagElements   = new String[]{"flag1", "flag2", "flag3", "flag4", "flag5", "flag6",
            "flag7", "flag8", "flag9", "flag10"};
    private       int[]       flags          = new int[flagElements.length];
    private TimeSeriesArrays timeSeriesArrays;
    /**
     * Holds the same array objects as timeSeriesArrays, for blocks whose unit converter reports a
     * datum conversion.
     */
    private TimeSeriesArrays ordnanceArrays;
    /**
     * Array that the Value elements of the current SetofValues block are written into; it is
     * replaced at each SetofValues start.
     */
    private TimeSeriesArray  currentArray;
    private boolean          inStation;
    private boolean          inSetofValues;
    /**
     * True while the text of a Value or Description element is being gathered into headerItem.
     */
    private boolean          catchValue;
    private String           stationReference;
    private String           parameter;
    private String           qualifier;
    private String           unitType;
    private TimeStep         timeStep;
    /**
     * Set per block in initiateTimeSeriesArray, and only when unit converters are configured.
     */
    private boolean          hasOrdnanceDatums;
    private String           dataType;
    private String           stationName;
    private String           region;
    /**
     * Time of the Value being read, carried from startElement to storeValue at the Value's end;
     * Long.MIN_VALUE marks a failed fast parse.
     */
    private long time = Long.MIN_VALUE;
    /**
     * Flag of the Value being read, taken from convertFlags; storeValue may change it to the
     * missing flag.
     */
    private byte flag;

    private UnitConversions unitConverters;
    private UnitConversion currentUnitConverter;
    private FlagConversions seriesFlagConverter;
    private TimeSeriesImportContentHandler timeSeriesImportContentHandler;
    /**
     * Buffers reused by getInternUnit and cleared on each call.
     */
    private ExternalId    externalId         = new ExternalId();
    private InternalIds   internalIdsBuffer  = new InternalIds();
    private String        headerItem;
    /**
     * Trimmed text of the last Description element found outside a Station, copied into the header
     * of each later SetofValues block.
     */
    private String        description;

    public DeprecatedEaTimeSeriesContentHandler() {
        dateTimeFormat.setLenient(true);
        dateTimeFormat.setTimeZone(TimeZoneUtils.GMT);
        dateFormat.setLenient(true);
        dateFormat.setTimeZone(TimeZoneUtils.GMT);
        timeSeriesArrays = new TimeSeriesArrays(EaTimeSeriesHeader.class, 10);
        ordnanceArrays = new TimeSeriesArrays(EaTimeSeriesHeader.class, 0);
        inStation = false;
        inSetofValues = false;
        unitConverters = null;
        timeSeriesImportContentHandler = null;
        currentUnitConverter = null;
        seriesFlagConverter = null;
        hasOrdnanceDatums = false;
        setErrorHandler(new ParseErrorHandler());
    }

    /**
     * Any of the three may be null: without unitConverters values keep their units, and without
     * seriesFlagConverter flag1 is stored unconverted. When unitConverters is given, getInternUnit
     * reads the id map from timeSeriesImportContentHandler.
     */
    public DeprecatedEaTimeSeriesContentHandler(UnitConversions unitConverters,
                                     FlagConversions seriesFlagConverter,
                                     TimeSeriesImportContentHandler timeSeriesImportContentHandler) {
        this();
        this.unitConverters = unitConverters;
        this.seriesFlagConverter = seriesFlagConverter;
        this.timeSeriesImportContentHandler = timeSeriesImportContentHandler;
    }

    /**
     * Zones without daylight saving keep both parsers. For zones with daylight saving only
     * dateTimeFormat is kept, so each value's date and time are parsed as one string in the zone,
     * because adding a fixed number of hours to local midnight does not hold across a daylight
     * saving change.
     */
    public void setTimeZone(TimeZone timeZone) {
        dateTimeFormat.setTimeZone(timeZone);
        if (timeZone.useDaylightTime())
            dateFormat = null;
        else
            dateFormat.setTimeZone(timeZone);
    }

    /**
     * Filled as each SetofValues element ends; read it after the parse.
     */
    public TimeSeriesArrays getTimeSeriesArrays() {
        return this.timeSeriesArrays;
    }

    @Override
    public void characters(char ch[], int start, int length)throws SAXException{
        // SAX may split one text node into several chunks; the chunks are joined while
        // catchValue is set and the whole text is trimmed at the end of its element.
        String gotString = new String(ch, start, length);
        if(catchValue&&gotString.length()>0){
            headerItem=headerItem.concat(gotString);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        if (this.inStation) {
            if (this.inSetofValues) {
                // Values are read only inside a SetofValues inside a Station; a Value anywhere
                // else is ignored.
                if (localName.equals("Value")) {
                    String dateText = attributes.getValue("date");
                    String timeText = attributes.getValue("time");

                    // Every flag attribute is parsed to an int, 0 when absent; a non-numeric flag
                    // text throws NumberFormatException out of the handler.
                    int n = this.flagElements.length;
                    for (int i = 0; i < n; i++) {
                        String flagText = attributes.getValue(this.flagElements[i]);
                        if (flagText != null) {
                            this.flags[i] = Integer.parseInt(flagText.trim());
                        } else this.flags[i] = 0;
                    }
                    flag = convertFlags(flags);
                    // A Value without a time is taken at 00:00:00 of its date.
                    if (timeText == null) { // set time to start of the day
                        timeText = "00:00:00";
                    }
                    if (dateText == null) {
                        super.error(new SAXParseException("Attribute date is missing", null));
                    }
                    // Fast path: the date is parsed once per distinct date text and the time of
                    // day is added in millis. Example: time 06:30:00 adds 6*3600000 + 30*60000 =
                    // 23400000 ms to the start of the date.
                    if (dateText != null && this.dateFormat != null) {
                        if (!dateText.equals(lastParsedDateText)) {
                            try {
                                this.lastParsedDate = this.dateFormat.parse(dateText).getTime();
                                this.lastParsedDateText = dateText;
                            } catch (ParseException e1) {
                                // A date that fails to parse clears the cache, so the next value
                                // tries it again.
                                this.lastParsedDate = Long.MIN_VALUE;
                                this.lastParsedDateText = null;
                                time = Long.MIN_VALUE;
                            }
                        }
                        if (this.lastParsedDateText != null) {
                            try {
                                time = lastParsedDate + this.parseTimeText(timeText);
                            } catch (ParseException e) {
                                time = Long.MIN_VALUE;
                            }
                        }
                    } else
                        time = (Long.MIN_VALUE);
                    // Fallback when dateFormat is disabled, the date does not parse, or the time
                    // is not in HH:mm:ss shape: date and time are parsed together, leniently, and
                    // a failure here ends the parse through the error handler.
                    if (time == Long.MIN_VALUE) {
                        try {
                            time = dateTimeFormat.parse(dateText + ' ' + timeText).getTime();
                        } catch (ParseException e) {
                            super.error(new SAXParseException("Incorrect data time format " + dateText + ' ' + timeText, null, e));
                        }
                        this.catchValue = true;
                        this.headerItem = "";
                    }
                    // Starts gathering this Value's numeric text for storeValue.
                    this.catchValue = true;
                    this.headerItem = "";
                }
            } else if (localName.equals("SetofValues")) {
                // SetofValues elements must not nest.
                if (this.inSetofValues)
                    super.error(new SAXParseException("Incorrect format; element 'SetofValues' not closed correctly", null));
                this.inSetofValues = true;
                // parameter, units and period are required; each missing one raises an error that
                // ends the parse.
                this.parameter = attributes.getValue("parameter");
                if (this.parameter == null) {
                    super.error(new SAXParseException("Attribute 'parameter' is missing", null));
                    // can not continue this SetofValues block
                }
                this.qualifier = attributes.getValue("qualifier");
                this.dataType = attributes.getValue("dataType");
                this.unitType = attributes.getValue("units");
                if (this.unitType == null) {
                    super.error(new SAXParseException("Attribute 'eaUnits' is missing", null));
                    // can not continue this SetofValues block
                }
                String timeStepText = attributes.getValue("period");
                if (timeStepText == null) {
                    super.error(new SAXParseException("Attribute 'period' is missing", null));
                    // can not continue this SetofValues block
                }
                // A period that cannot be parsed gives IrregularTimeStep; otherwise the step
                // length and the optional start date and time are passed to initiateEaTimeStep to
                // build the header's time step.
                Long timestepMillis = EaTimeSeriesImportUtil.parseEaTimeStep(timeStepText);
                if (timestepMillis == Long.MIN_VALUE) {
                    this.timeStep = IrregularTimeStep.INSTANCE;
                    if (log.isDebugEnabled())
                        log.debug("Timestep '" + timeStepText + "' cannot be parsed to the equidistant timestep, IrregularTimeStep wil be used.", null);
                } else {
                    String startDateText = attributes.getValue("startDate");
                    String startTimeText = attributes.getValue("startTime");
                    long startTimeMillis = this.parseStartTimeText(startDateText, startTimeText);
                    this.timeStep = EaTimeSeriesImportUtil.initiateEaTimeStep(timestepMillis, startTimeMillis, timeStepText, startDateText, startTimeText,
                                                                              log);
                }
                // Builds the header and the empty array that this block's Value elements fill.
                this.initiateTimeSeriesArray();
            }
        } else if (localName.equals("Station")) {
            if (this.inStation)
                super.error(new SAXParseException("Incorrect format; element 'Station' not closed correctly", null));
            this.inStation = true;
            this.stationReference = attributes.getValue("stationReference");
            if (this.stationReference == null) {
                super.error(new SAXParseException("Attribute 'stationReference' is missing", null));
                // can not continue this station block
            }
            this.stationName = attributes.getValue("stationName");
            this.region = attributes.getValue("region");
        } else if (localName.equals("Description")) {
            this.catchValue = true;
            this.headerItem = "";
        }
    }

    /**
     * Reads HH:mm:ss by fixed character positions and returns millis since the start of the day. A
     * shorter or non-numeric text such as 6:30 throws ParseException, which makes the caller fall
     * back to dateTimeFormat. Example: 12:05:30 gives 12*3600000 + 5*60000 + 30*1000 = 43530000.
     */
    private long parseTimeText(String timeText) throws ParseException {
        try {
            int h = Integer.parseInt(timeText.substring(0, 2));
            int m = Integer.parseInt(timeText.substring(3, 5));
            int s = Integer.parseInt(timeText.substring(6, 8));
            return h * 3600000L + m * 60000L + s * 1000L;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new ParseException("Wrong time format " + timeText, 0);
        }
    }

    /**
     * Converts the value of flag1 to the flag stored for the value in the SetofValues
     */
    private byte convertFlags(int[] flags) {
        // Without a converter the raw int is cast to a byte, so values outside the byte range
        // wrap.
        if (this.seriesFlagConverter == null) return (byte) flags[0];
        return (byte) this.seriesFlagConverter.convert(flags[0]);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)throws SAXException{
        if (localName.equals("Station")) {
            // An end tag without a matching start raises an error that ends the parse.
            if (!this.inStation)
                super.error(new SAXParseException("Incorrect format; element 'Station' not opened correctly", null));
            this.inStation = false;
        } else if (localName.equals("SetofValues")) {
            if (!this.inSetofValues)
                super.error(new SAXParseException("Incorrect format; element 'SetofValues' not opened correctly", null));
            this.inSetofValues = false;
            // Values marked unreliable become NaN before the array is filed; an array that is also
            // added to ordnanceArrays is the same object as the one in timeSeriesArrays.
            this.removeUnreliableValues(this.currentArray);
            this.timeSeriesArrays.add(this.currentArray);
            if(this.hasOrdnanceDatums) this.ordnanceArrays.add(this.currentArray);
        } else if (localName.equals("Value")) {
            // Only a Value whose start set catchValue is stored, using the time and flag computed
            // at that start.
            if (this.catchValue) this.storeValue(this.headerItem);
            this.catchValue = false;
        } else if (localName.equals("Description")) {
            if (this.catchValue) this.description = this.headerItem.trim();
            this.catchValue = false;
        }
    }

    /**
     * Replaces, by index, each value that the array reports as unreliable with NaN.
     */
    private void removeUnreliableValues(TimeSeriesArray currentArray) {
        for(int i=0;i<currentArray.size();i++)
            if(currentArray.isValueUnreliable(i))
                currentArray.setValue(i,Float.NaN);
    }

    /**
     * With unit converters, picks the converter from the block's units to the parameter's internal
     * unit when the id map gives one, and otherwise by the units alone. The converter's output
     * unit then goes into the header, and its convertDatum result decides whether the block also
     * goes to ordnanceArrays.
     */
    private void initiateTimeSeriesArray() {
        if (this.unitConverters != null) {
            String internUnit = this.getInternUnit(this.parameter);
            if (internUnit != null)
                this.currentUnitConverter = this.unitConverters.getUnitConverter(this.unitType, internUnit);
            else this.currentUnitConverter = this.unitConverters.getUnitConverter(this.unitType);
            this.unitType = this.currentUnitConverter.getOutputUnitType();
            this.hasOrdnanceDatums = this.currentUnitConverter.convertDatum();
        }
        EaTimeSeriesHeader header = new EaTimeSeriesHeader();
        header.setLocationId(this.stationReference);
        header.setParameterId(this.parameter);
        header.setQualifierIds(new String[]{this.qualifier});
        header.setDataType(this.dataType);
        header.setTimeStep(this.timeStep);
        header.setUnit(this.unitType);
        header.setLocationName(this.stationName);
        header.setRegion(this.region);
        header.setDescription(this.description);
        // put incremented multiple instances in different arrays
        while (this.timeSeriesArrays.get(header) != null) {
            header.incrementIndex();
        }
        // Values are stored at their own times, so the array is irregular whatever time step the
        // header carries.
        this.currentArray = new TimeSeriesArray(header, IrregularTimeStep.INSTANCE, 100);
    }

    /**
     * The missing flag is the converter's missingValuesFlag, or 9 without a converter. Checks run
     * in order: text that parses to NaN gets the missing flag; a value already flagged missing
     * becomes NaN; a value found in missingValue becomes NaN with the missing flag; any other
     * value is unit converted. Non-numeric text is stored as NaN with the missing flag. Example:
     * with no converters and flag1 = 9, text 3.2 is stored as NaN with flag 9.
     */
    private void storeValue(String gotString) {
        byte missingFlag;
        if (this.seriesFlagConverter != null) missingFlag = (byte) this.seriesFlagConverter.missingValuesFlag();
        else missingFlag = 9;
        float value;
        try {
            value = TextUtils.parseFloat(gotString.trim());
            if (Float.isNaN(value)) {
                this.flag = missingFlag;
            } else if (this.flag == missingFlag) {
                value = Float.NaN;
            } else if (FloatArrayUtils.contains(this.missingValue, value)) {
                value = Float.NaN;
                this.flag = missingFlag;
            } else if (this.currentUnitConverter != null) {
                value = this.currentUnitConverter.convert(value);
            }
        } catch (NumberFormatException e) {
            value = Float.NaN;
            this.flag = missingFlag;
        }
        this.currentArray.putValue(time, value, flag);
    }

    /**
     * Turns each recoverable parse error reported through the filter into a thrown exception.
     */
    private static class ParseErrorHandler extends DefaultHandler {
        @Override
        public void error(SAXParseException exception) throws SAXException {
            throw exception;
        }
    }

    /**
     * @return true if one or more Ordnance Datum arrays are present
     */
    public boolean hasOrdnanceDatums() {
        // True once at least one filed block had a converter that reported a datum conversion.
        return ordnanceArrays.size() > 0;
    }

    /**
     * @return TimeSeriesArrays containing time series in Ordnance Datum
     */
    public TimeSeriesArrays getOrdnanceDatumArrays() {
        return this.ordnanceArrays;
    }

    /**
     * Replaces the default, which holds only NaN.
     */
    public void setMissingValues(float[] missingValues) {
        this.missingValue = missingValues;
    }

    /**
     * Returns Long.MIN_VALUE when the start date is missing or does not parse, and logs a warning
     * instead of failing; a missing time means 00:00:00.
     */
    private long parseStartTimeText(String dateText, String timeText) {
        if (dateText == null) {
            if (timeText != null)
                log.warn("Element 'startTime' is specified, however element 'startDate' missing !");
            return Long.MIN_VALUE;
        }
        if (timeText == null) timeText = "00:00:00";
        long timeMillis = Long.MIN_VALUE;
        try {
            timeMillis = dateTimeFormat.parse(dateText + ' ' + timeText).getTime();
        } catch (ParseException e) {
            log.warn("Incorrect data time format: " + dateText + " " + timeText, e);
        }
        return timeMillis;
    }

    /**
     * Maps the external parameter id through the import handler's id map and returns the unit of
     * the first internal parameter's group. It returns null when there is no id map, no mapping or
     * no parameter, and the caller then picks a converter by the external units alone. Requires
     * timeSeriesImportContentHandler to be non-null.
     */
    private String getInternUnit(String externParameterId) {
        IdMap idMap = this.timeSeriesImportContentHandler.getIdMap();
        if (idMap == null) {
            return null;
        }
        externalId.clear();
        externalId.setParameterId(externParameterId);
        internalIdsBuffer.clear();
        idMap.toInternal(externalId, this.internalIdsBuffer);
        if (internalIdsBuffer.isEmpty()) {
            return null;
        }
        Parameter param = this.internalIdsBuffer.get(0).getParameter();
        if (param == null) {
            return null;
        }
        return param.getGroup().getUnit();
    }

}
