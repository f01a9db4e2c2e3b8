/*
 * Reads an XML warning product with a StAX reader and turns its river level predictions into time
 * series values for a TimeSeriesContentHandler. parse checks the root product element, takes the
 * identifier and issue time, reads the title and next-issue texts from warning-info, then walks
 * each area and each forecast-period inside it. Inside a period, a river_level_prediction text
 * supplies the value, bounds and properties, and a later time element supplies the local time and
 * target-time type; together they become a ForecastData entry. At the end of each period the
 * collected entries are written to the handler with the area code as location, and the list is
 * cleared. The reader, handler, header and parsed product texts are instance fields shared by all
 * these steps, so one instance must not run two parses at once.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.AifsMLFormatUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AifsMLTimeSeriesParser implements XmlParser<TimeSeriesContentHandler> {

    /**
     * Maps each part-of-day name to its start and end clock time as HH:mm:ss strings, filled by
     * the static block; timeRangeByHours appends these to the event's date. Overnight has no entry
     * because it crosses midnight, so determineOvernightRange handles it.
     */
    private static final Map<String,String[]> PART_OF_DAY_MAPPINGS = new HashMap<String,String[]>();

    /**
     * Keys under which values are stored in each record's Properties.
     */
    public static final String WARNING_NEXT_ISSUE = "Warning_Next_Issue"; // NON-NLS
    public static final String NEXT_ISSUE_TIME = "Next_Issue_Time"; // NON-NLS
    public static final String PREDICTION_LEVEL_TYPE = "Prediction_Level_Type"; // NON-NLS
    private static final String WARNING_LIKELIHOOD = "Warning_Likelihood"; // NON-NLS
    public static final String HYDROGRAPH_TYPE = "Hydrograph_Type"; // NON-NLS
    public static final String TARGET_TIME_TYPE = "Target_Time_Type"; // NON-NLS
    public static final String PART_DAY_VALUE = "Part_Day_Value"; // NON-NLS
    public static final String PREDICTION_LEVEL = "Prediction_Level"; // NON-NLS
    private static final String WARNING_PREDICTION_TEXT = "Warning_Prediction_Text"; // NON-NLS
    public static final String WARNING_TIME_ZONE = "Warning_Timezone"; // NON-NLS

    /**
     * Area type attribute value for which warning_sequence elements are read.
     */
    private static final String WARNING_AREA_TYPE = "river-basin"; // NON-NLS
    private static final String WARNING_ID = "Warning_Id"; // NON-NLS
    /**
     * Target-time types come from the first [FFWDELIM] token of a time element, and part-of-day
     * names from its fifth token.
     */
    public static final String TARGET_TIME_TYPE_DATE_TIME = "DateTime";
    public static final String TARGET_TIME_TYPE_DAY = "Day";
    public static final String TARGET_TIME_TYPE_PART_DAY = "PartDay";
    public static final String TARGET_TIME_VALUE_OVERNIGHT = "Overnight";
    public static final String TARGET_TIME_VALUE_NIGHT= "Night";
    public static final String TARGET_TIME_VALUE_LATE = "Late";
    public static final String TARGET_TIME_VALUE_EVENING = "Evening";
    public static final String TARGET_TIME_VALUE_EARLY_EVENING = "Early Evening";
    public static final String TARGET_TIME_VALUE_LATE_EVENING = "Late Evening";
    public static final String TARGET_TIME_VALUE_LATE_AFTERNOON = "Late Afternoon";
    public static final String TARGET_TIME_VALUE_AFTERNOON = "Afternoon";
    public static final String TARGET_TIME_VALUE_EARLY_AFTERNOON = "Early Afternoon";
    public static final String TARGET_TIME_VALUE_LATE_MORNING = "Late Morning";
    public static final String TARGET_TIME_VALUE_MORNING = "Morning";
    private static final String TARGET_TIME_VALUE_EARLY = "Early";
    public static final String TARGET_TIME_VALUE_EARLY_MORNING = "Early Morning";
    private static final String TARGET_TIME_VALUE_DAY = "Day";

    /**
     * Pattern for the first 19 characters of a local time; the text after them is the time zone
     * offset.
     */
    private static final String dateFormatString =  "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Pattern for the issue-time-utc text, which is read in GMT.
     */
    private static final String dateFormatStringWithTimeZone =  "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String WARNING_SEQUENCE = "Warning_Sequence";
    /**
     * Divides time and prediction texts: [FFWDELIM] tokens come before it, and the local time or
     * the value,comment pair comes after it.
     */
    private static final String HYFS_MARKER = "[HYFS]";

    private TimeSeriesContentHandler contentHandler = null;
    private XMLStreamReader reader = null;
    private DefaultTimeSeriesHeader header = null;

    /**
     * Product-level texts read once per parse and copied into each written record;
     * clearFieldsFromPreviousParse resets the first four, and parseWarningAreas resets
     * warningSequence.
     */
    private String warningTitle = null;
    private String warningNextIssue = null;
    private String productIdentifier = null;
    private String externalForecastTime = null;
    private String warningSequence = null;

    private static final Logger log = LogManager.getLogger();

    static {
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_EARLY_MORNING, new String[]{"00:00:00", "06:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_EARLY, new String[]{"00:00:00","08:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_MORNING, new String[]{"00:00:00", "12:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_LATE_MORNING, new String[]{"09:00:00", "12:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_EARLY_AFTERNOON, new String[]{"12:00:00", "15:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_AFTERNOON, new String[]{"12:00:00", "18:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_LATE_AFTERNOON, new String[]{"15:00:00", "18:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_EARLY_EVENING, new String[]{"18:00:00", "21:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_EVENING, new String[]{"18:00:00", "24:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_LATE_EVENING, new String[]{"21:00:00", "24:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_LATE , new String[]{"18:00:00", "24:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_NIGHT , new String[]{"18:00:00", "24:00:00"});
        PART_OF_DAY_MAPPINGS.put(TARGET_TIME_VALUE_DAY, new String[]{"00:00:00", "24:00:00"});
    }

    /**
     * Needs a reader positioned at START_DOCUMENT whose first tag is product. It throws
     * IOException when no warning element follows, and it expects warning-info to be the first
     * child of warning.
     */
    @Override
    public void parse(XMLStreamReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // incomplete values are ok, just skip them
        contentHandler.addMissingValue("-"); // NON-NLS

        // Without this, a reused instance would carry the previous product's title, next-issue
        // text, identifier and forecast time into this product's records.
        clearFieldsFromPreviousParse();

        this.reader = reader;
        this.contentHandler = contentHandler;

        // A fresh header for each parse; writeTimeSerie then sets its forecast time, location and
        // parameter for each record.
        header = new DefaultTimeSeriesHeader();

        reader.require(XMLStreamConstants.START_DOCUMENT, null, null);
        reader.nextTag();
        reader.require(XMLStreamConstants.START_ELEMENT, null, "product"); // NON-NLS

        parseIdentifier();

        parseExternalForecastTime();

        if (!XmlStreamReaderUtils.goTo(reader, "warning")) { // NON-NLS
            throw new IOException("Input file doesn't contain a warning element: " + virtualFileName); // NON-NLS
        }

        reader.require(XMLStreamConstants.START_ELEMENT, null, "warning"); // NON-NLS
        reader.nextTag();
        // parseWarningInfo only searches inside warning-info, so the reader must be on its start
        // tag here.
        reader.require(XMLStreamConstants.START_ELEMENT, null, "warning-info"); // NON-NLS

        parseWarningInfo();

        parseWarningAreas();
    }

    private void clearFieldsFromPreviousParse() {
        warningTitle = null;
        warningNextIssue = null;
        productIdentifier = null;
        externalForecastTime = null;
    }

    /**
     * Moves forward to the identifier element and keeps its text as productIdentifier, which
     * becomes the Warning_Id property and the start of each record's comment.
     */
    private void parseIdentifier() throws XMLStreamException {
        XmlStreamReaderUtils.goTo(reader, "identifier");
        if(TextUtils.equals(reader.getLocalName(), "identifier"))
        {
            productIdentifier = reader.getElementText();
        }
    }

    /**
     * Keeps the issue-time-utc text; writeTimeSerie parses it in GMT with the pattern ending in Z
     * to set the header forecast time.
     */
    private void parseExternalForecastTime() throws XMLStreamException {
        XmlStreamReaderUtils.goTo(reader, "issue-time-utc");
        if(TextUtils.equals(reader.getLocalName(), "issue-time-utc")) {
            externalForecastTime = reader.getElementText();
        }
    }

    /**
     * Scans the text children of warning-info and keeps the ones typed warning_title and
     * warning_next_issue. It returns as soon as both are set, when goTo finds no further text
     * before warning-info ends, or when the stream has no events left.
     */
    private void parseWarningInfo() throws XMLStreamException {
        while (true) {
            if (!XmlStreamReaderUtils.goTo(reader, "text", "warning-info")) // NON-NLS
                return;

            if (warningTitle == null || warningNextIssue == null) {
                // getElementText leaves the reader on the end tag of text, so the next goTo
                // continues after it.
                String type = reader.getAttributeValue(null, "type"); // NON-NLS
                if (TextUtils.equals("warning_title", type)) // NON-NLS
                    warningTitle = reader.getElementText();

                if (TextUtils.equals("warning_next_issue", type)) // NON-NLS
                    warningNextIssue = reader.getElementText();
            }

            if(warningTitle != null && warningNextIssue != null)
                return;
            else if(!reader.hasNext())
                return;
        }
    }

    /**
     * Calls parseForecastData for each area element before warning ends, passing its aac and type
     * attributes. warningSequence is reset only once per warning, so a sequence read in one area
     * also tags records of later areas that have none of their own.
     */
    private void parseWarningAreas() throws XMLStreamException {
        warningSequence = null;
        while (true) {
            if (!XmlStreamReaderUtils.goTo(reader, "area", "warning")) // NON-NLS
                break;

            String areaCode = reader.getAttributeValue(null, "aac"); // NON-NLS
            String areaType = reader.getAttributeValue(null, "type"); // NON-NLS

            parseForecastData(areaCode, areaType);

            if(!reader.hasNext())
                break;
        }
    }

    /**
     * One prediction waiting to be written: the value and its range as strings, the local time
     * text, the comment, and event/start/end millis when a range was derived. Its
     * propertiesBuilder is the period's builder object itself, not a copy.
     */
    private static class ForecastData {
        private Properties.Builder propertiesBuilder = new Properties.Builder();
        private String parameter = null;
        private String value = null;
        private String localTime = null;
        private String comment = null;
        private Long timeRangeTime = null;
        private Long timeRangeStart = null;
        private Long timeRangeEnd = null;
        private String valueRangeStart = null;
        private String valueRangeEnd = null;
    }

    /**
     * Advances one event at a time until a start element whose local name is in elementNames,
     * returning true with the reader on it. It returns false when the stream ends or when the
     * current event is the end tag endElementName, so the search stays inside that element. The
     * end check runs before next(), so it also catches the end tag reached by the previous step.
     */
    private static boolean goTo(XMLStreamReader reader, Set<String> elementNames,
                                String endElementName) throws XMLStreamException {
        while (true) {
            if (!reader.hasNext())
                return false;
            if (reader.isEndElement()) {
                String name = reader.getLocalName();
                if (TextUtils.equals(name, endElementName))
                    return false;
            }
            reader.next();
            if (reader.isStartElement()) {
                String name = reader.getLocalName();
                if (elementNames.contains(name))
                    return true;
            }
        }
    }

    /**
     * Reads every forecast-period of one area. Within a period, river_level_prediction sets the
     * value, bounds and properties, hydrograph_type and warning_likelihood add properties, and a
     * time element turns the pending prediction into a ForecastData. Each period's list is written
     * and then cleared, so an area with three periods writes three batches.
     */
    private void parseForecastData(String areaCode, String areaType) throws XMLStreamException {
        Set<String> elementNames = new HashSet<String>();
        boolean isRiverBasin = AifsMLTimeSeriesParser.WARNING_AREA_TYPE.equals(areaType);

        elementNames.add("text");
        elementNames.add("element");

        ArrayList<ForecastData> forecastDataList = new ArrayList<ForecastData>();
        // Declared outside the period loop, so a warning_prediction text seen in an earlier period
        // is still attached to predictions in later periods of the same area.
        String warningPredictionText = null;

        while (true) {
            if (!XmlStreamReaderUtils.goTo(reader, "forecast-period", "area")) // NON-NLS
                break;

            // Reset for each forecast-period, so a value from one period never pairs with a time
            // from another.
            String predictionLevelValue = null;
            String predictionLevelComment = null;
            String predictionLevelLower = null;
            String predictionLevelUpper = null;
            String parsedSoringDateTime = null;
            String targetTimeType = null;
            String partDayValue = null;

            // New builder for each period; every ForecastData made in this period shares it.
            Properties.Builder propertiesBuilder = new Properties.Builder();

            while (true) {
                if (!goTo(reader, elementNames, "forecast-period")) // NON-NLS
                    break;

                String elementName = reader.getLocalName();
                String elementType = reader.getAttributeValue(null, "type"); // NON-NLS

                // Not part of the else-if chain below, but none of those branches matches
                // element/warning_sequence, so its text is read only once.
                if(isRiverBasin && TextUtils.equals("element", elementName) && TextUtils.equals("warning_sequence", elementType)) {
                    warningSequence = reader.getElementText(); // NON-NLS
                }
                if (TextUtils.equals("text", elementName) && TextUtils.equals("warning_prediction", elementType)) { // NON-NLS // NON-NLS
                    warningPredictionText = reader.getElementText();
                }
                else if (TextUtils.equals("text", elementName) && TextUtils.equals("river_level_prediction", elementType)) { // NON-NLS // NON-NLS
                    // Worked example:
                    // a[FFWDELIM]b[FFWDELIM]1.2[FFWDELIM]1.8[FFWDELIM]L[HYFS]1.5,rising gives the
                    // tokens a, b, 1.2, 1.8 and L. The type is a, the bounds are 1.2 and 1.8, the
                    // level is L, the value is 1.5 and the comment is rising. Text without the
                    // marker is ignored entirely.
                    String content = reader.getElementText();
                    int startIndex = content.indexOf(HYFS_MARKER);
                    if(startIndex != -1) {
                        String firstpart = content.substring(0, startIndex);
                        String[] tokens = firstpart.split("\\[FFWDELIM]");
                        if(tokens.length > 0 && tokens[0] != null && !tokens[0].isEmpty()) {
                            propertiesBuilder.addString(PREDICTION_LEVEL_TYPE, tokens[0].trim());
                        }

                        // The bounds are passed in and returned. A ## or missing token keeps the
                        // bound from an earlier prediction in the same period, while a non-numeric
                        // token clears it.
                        predictionLevelLower = parsePredictionLowerLevel(predictionLevelLower, tokens);
                        predictionLevelUpper = parsePredictionUpperLevel(predictionLevelUpper, tokens);
                        parsePredictionLevel(propertiesBuilder, tokens);

                        String secondPart = content.substring(startIndex + HYFS_MARKER.length());
                        int commaIndex = secondPart.indexOf(",");

                        // Without a comma, the value and comment keep their earlier values and no
                        // Warning_Prediction_Text is added.
                        if (commaIndex != -1) {
                            predictionLevelValue = secondPart.substring(0, commaIndex);
                            // A lone dash means no prediction and is stored as NaN, which parses
                            // as a float and so still yields a record.
                            if (predictionLevelValue != null && "-".equals(predictionLevelValue.trim())) {
                                predictionLevelValue = "NaN";
                            }

                            predictionLevelComment = secondPart.substring(commaIndex + 1);

                            try {
                                // Only validates the value, which stays a string; an unparsable
                                // value becomes null, so the following time element adds no
                                // record.
                                Float.parseFloat(predictionLevelValue);
                            } catch (NumberFormatException e) {
                                log.warn("Import.Warn: Unparsable prediction level value in river_level_prediction: " + predictionLevelValue);
                                predictionLevelValue = null;
                            }

                            if(warningPredictionText != null) {
                                propertiesBuilder.addString(WARNING_PREDICTION_TEXT, warningPredictionText.trim());
                            }
                        }

                        if (productIdentifier != null) {
                            propertiesBuilder.addString(WARNING_ID, productIdentifier);
                        }
                    }
                } else if (TextUtils.equals("text", elementName) && TextUtils.equals("hydrograph_type", elementType)) { // NON-NLS // NON-NLS
                    propertiesBuilder.addString(HYDROGRAPH_TYPE, reader.getElementText());
                } else if (TextUtils.equals("element", elementName) && TextUtils.equals("warning_likelihood", elementType)) { // NON-NLS // NON-NLS
                    propertiesBuilder.addString(WARNING_LIKELIHOOD, reader.getElementText());
                }
                else if (TextUtils.equals("element", elementName) && TextUtils.equals("time", elementType)) { // NON-NLS // NON-NLS
                    // Time text has the same layout. Before [HYFS], the first token is the
                    // target-time type and, for PartDay, the fifth is the part-of-day name. After
                    // it comes the local time: 19 date-time characters followed by the zone
                    // offset.
                    String content = reader.getElementText();
                    int startIndex = content.indexOf(HYFS_MARKER);
                    if(startIndex != -1) {
                        String firstPart = content.substring(0, startIndex);
                        String[] times = firstPart.split("\\[FFWDELIM]");
                        if(times.length > 0 && times[0] != null && !times[0].isEmpty()) {
                            propertiesBuilder.addString(TARGET_TIME_TYPE, times[0]);
                            targetTimeType = times[0];
                        }

                        if(targetTimeType != null && targetTimeType.equals(TARGET_TIME_TYPE_PART_DAY)) {
                            if(times.length > 4 && times[4] != null && !times[4].isEmpty()) {
                                propertiesBuilder.addString(PART_DAY_VALUE, times[4]);
                                partDayValue = times[4];
                            }
                        }

                        parsedSoringDateTime = content.substring(startIndex + HYFS_MARKER.length());
                    }
                    // A record is made only after this period has seen a valid prediction value,
                    // so river_level_prediction must come before its time element. A second time
                    // element in the same period adds a second record with the same value.
                    if(parsedSoringDateTime != null && predictionLevelValue != null) {
                        updateForecastDataList(forecastDataList, predictionLevelValue, predictionLevelComment, predictionLevelLower, predictionLevelUpper, parsedSoringDateTime, targetTimeType, partDayValue, propertiesBuilder);
                    }
                }

                if(!reader.hasNext())
                    break;
            }

            // Called after every period, even with an empty list; in that case it still sets the
            // header forecast time and location but writes no values.
            writeTimeSerie(areaCode, forecastDataList);
            forecastDataList.clear();
        }
    }

    /**
     * Adds the per-record properties and builds the ForecastData. parsedSoringDateTime must have
     * at least 19 characters, because the zone text is taken from index 19 on.
     */
    private void updateForecastDataList(List<ForecastData> forecastDataList, String predictionLevelValue, String predictionLevelComment, String predictionLevelLower, String predictionLevelUpper, String parsedSoringDateTime, String targetTimeType, String partDayValue, Properties.Builder propertiesBuilder) {
        if(this.warningSequence != null) {
            propertiesBuilder.addString(WARNING_SEQUENCE, warningSequence);
        }

        // A missing text or the final-warning sentence adds neither the next-issue text nor its
        // parsed time.
        if(validWarningNextIssue(warningNextIssue)) {
            propertiesBuilder.addString(WARNING_NEXT_ISSUE, warningNextIssue);
            propertiesBuilder.addDateTime(NEXT_ISSUE_TIME, AifsMLFormatUtils.getWarningNextIssueFromTextMillis(warningNextIssue,
                    "'The next warning will be issued by 'h:mm a 'on' EEEEE dd MMMMM yyyy'.'"));
        }

        propertiesBuilder.addString(WARNING_TIME_ZONE, parsedSoringDateTime.substring(19));
        propertiesBuilder.addString("Status", "Original"); // NON-NLS

        // Null for DateTime, for unknown types or part-of-day names, and for overnight times
        // outside the range; writeTimeSerie then falls back to the plain local time.
        List<Long> timeRange = getTimeRange(parsedSoringDateTime, targetTimeType, partDayValue);

        ForecastData forecastData = new ForecastData();

        forecastData.comment = predictionLevelComment;
        forecastData.localTime = parsedSoringDateTime;
        forecastData.timeRangeTime = timeRange == null ? null : timeRange.get(0);
        forecastData.timeRangeStart = timeRange == null ? null : timeRange.get(1);
        forecastData.timeRangeEnd = timeRange == null ? null : timeRange.get(2);
        // A missing bound collapses onto the value; for example, value 1.5 with only an upper
        // bound of 1.8 gives the range 1.5 to 1.8.
        forecastData.valueRangeStart = predictionLevelLower == null ? predictionLevelValue : predictionLevelLower;
        forecastData.valueRangeEnd = predictionLevelUpper == null ? predictionLevelValue : predictionLevelUpper;
        forecastData.value = predictionLevelValue;
        forecastData.parameter = "prediction"; // NON-NLS
        forecastData.propertiesBuilder = propertiesBuilder;

        forecastDataList.add(forecastData);
    }

    /**
     * The fifth token, trimmed, becomes Prediction_Level when it is present and non-empty.
     */
    private static void parsePredictionLevel(Properties.Builder propertiesBuilder, String[] tokens) {
        if(tokens.length > 4 && tokens[4] != null && !tokens[4].isEmpty()) {
            propertiesBuilder.addString(PREDICTION_LEVEL, tokens[4].trim());
        }
    }

    /**
     * Returns the fourth token if it is numeric, the previous bound if the token is missing, empty
     * or ##, and null if it is not numeric; the lower-bound method below does the same with the
     * third token.
     */
    private static String parsePredictionUpperLevel(String predictionLevelUpper, String[] tokens) {
        if(tokens.length > 3 && tokens[3] != null && !tokens[3].isEmpty() && !"##".equals(tokens[3])) {
            try{
                Float.parseFloat(tokens[3]);
                predictionLevelUpper = tokens[3];
            }catch (NumberFormatException e){
                predictionLevelUpper = null;
            }
        }
        return predictionLevelUpper;
    }

    private static String parsePredictionLowerLevel(String predictionLevelLower, String[] tokens) {
        if(tokens.length > 2 && tokens[2] != null && !tokens[2].isEmpty() && !"##".equals(tokens[2])) {
            try{
                Float.parseFloat(tokens[2]);
                predictionLevelLower = tokens[2];
            }catch (NumberFormatException e){
                predictionLevelLower = null;
            }
        }
        return predictionLevelLower;
    }

    /**
     * False for null and for the exact final-warning sentence, so Next_Issue_Time is parsed only
     * from a real next-issue text.
     */
    private static boolean validWarningNextIssue(String warningNextIssue) {
        if(warningNextIssue == null) {
            return false;
        }
        return !"This is a final warning, no further warnings will be issued for this event.".equals(warningNextIssue);
    }

    /**
     * Builds a range that crosses midnight, from startInt on one day to endInt on the next, and
     * picks the night containing the event. With 18 and 6: 22:30 gives 18:00 that day to 06:00 the
     * next; 03:00 gives 18:00 the day before to 06:00; 14:00 falls before that day's 18:00 start,
     * so null is returned with a warning.
     */
    private static List<Long> determineOvernightRange(String localTime, int startInt, int endInt) {
        // The offset after the date-time sets the zone for both parsing and the calendar, so start
        // and end are on the event's local clock.
        final long timeZoneMillis = TimeZoneUtils.parseRawTimeZoneOffset(localTime.substring(19));
        FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatString, TimeZoneUtils.getTimeZone(timeZoneMillis), Locale.UK, null);
        final long parsedSoringTime = parseTime(dateFormat, localTime);

        FastGregorianCalendar calendar = FastGregorianCalendar.getInstance(TimeZoneUtils.getTimeZone(timeZoneMillis), Locale.US, null);
        calendar.setTimeInMillis(parsedSoringTime);
        // times will be set later on
        Date eventTime = calendar.getTime();

        // eventTime was taken before the minutes and seconds are zeroed; getTime returns a new
        // Date, so those later changes don't alter it.
        int hourOfEvent = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        Date start;
        Date end;
        // HOUR_OF_DAY runs from 0 to 23, so this holds for 13 to 23; an event at noon or earlier
        // belongs to the night that began the day before.
        boolean inUpperRange = hourOfEvent <= 24 && hourOfEvent > 12;
        if(inUpperRange) {
            calendar.set(Calendar.HOUR_OF_DAY, startInt);
            start = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH,1);
            calendar.set(Calendar.HOUR_OF_DAY, endInt);
            end = calendar.getTime();
        }
        else {
            calendar.set(Calendar.HOUR_OF_DAY, endInt);
            end = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH,-1);
            calendar.set(Calendar.HOUR_OF_DAY, startInt);
            start = calendar.getTime();
        }
        if(eventTime.before(start)) {
            log.warn("Import.Warn: Overnight was configured but event time is not inside the overnight range of " + startInt + ".00-" + endInt + ".00. The event time '" + eventTime + "' is before " + start);
            return null;
        }
        if(eventTime.after(end)) {
            log.warn("Import.Warn: Overnight was configured but event time is not inside the overnight range of " + startInt + ".00-" + endInt + ".00. The event time '" + eventTime + "' is after " + end);
            return null;
        }
        List<Long> timeRange = new ArrayList<Long>();
        timeRange.add(eventTime.getTime());
        timeRange.add(start.getTime());
        timeRange.add(end.getTime());
        return timeRange;
    }

    /**
     * Turns a local time and its target-time type into [event, start, end] millis. Day covers
     * 00:00 to 24:00 of the event's date, and PartDay uses either the 18:00-06:00 overnight window
     * or the mapping for its name. DateTime, unknown types and unmapped names give null.
     */
    public static List<Long> getTimeRange(String parsedSoringTime, String targetTimeType, String targetTimeValue) {
        if(TARGET_TIME_TYPE_DATE_TIME.equals(targetTimeType)) {
            return null;
        }
        else if(TARGET_TIME_TYPE_DAY.equals(targetTimeType)) {
            return timeRangeByHours(parsedSoringTime, PART_OF_DAY_MAPPINGS.get(TARGET_TIME_VALUE_DAY));
        }
        else if (TARGET_TIME_TYPE_PART_DAY.equals(targetTimeType)) {
            if(TARGET_TIME_VALUE_OVERNIGHT.equals(targetTimeValue)) {
                return determineOvernightRange(parsedSoringTime, 18, 6);
            }
            return timeRangeByHours(parsedSoringTime, PART_OF_DAY_MAPPINGS.get(targetTimeValue));
        }
        return null;
    }

    /**
     * Keeps the first 11 characters, which are the date and the T, and appends each mapped clock
     * time. For example, an event at 16:20 marked Late Afternoon gets 15:00:00 and 18:00:00 on
     * that date. A part that fails to parse becomes Long.MIN_VALUE rather than an exception.
     */
    private static List<Long> timeRangeByHours(String parsedSoringTime, String[] startAndEndHourArray) {
        if(startAndEndHourArray == null) {
            return null;
        }
        List<Long> timeRange = new ArrayList<Long>();
        final long timeZoneMillis = TimeZoneUtils.parseRawTimeZoneOffset(parsedSoringTime.substring(19));
        FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatString, TimeZoneUtils.getTimeZone(timeZoneMillis), Locale.UK, null);
        String start = parsedSoringTime.substring(0, 11) + startAndEndHourArray[0]; // YYYY-MM-dd-HH:mm:ss
        String end = parsedSoringTime.substring(0, 11) + startAndEndHourArray[1]; // YYYY-MM-dd-HH:mm:ss
        long eventTime = parseTime(dateFormat, parsedSoringTime.substring(0, 19)); // YYYY-MM-dd-HH:mm:ss
        long startTime = parseTime(dateFormat, start);
        long endTime = parseTime(dateFormat, end);

        timeRange.add(eventTime);
        timeRange.add(startTime);
        timeRange.add(endTime);
        return timeRange;
    }

    /**
     * Returns Long.MIN_VALUE for blank text or any parse exception instead of throwing.
     */
    private static long parseTime(FastDateFormat dateFormat, String time) {
        if (TextUtils.trimToNull(time) == null)
            return Long.MIN_VALUE;
        try {
            return dateFormat.parseToMillis(time);
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Writes one value per ForecastData for the area. The header forecast time and location are
     * set once per call and the parameter once per record, and the header is passed again before
     * each applyCurrentFields.
     */
    private void writeTimeSerie(String areaCode, Collection<ForecastData> forecastDataList) {
        header.setForecastTime(TimeZoneUtils.GMT, dateFormatStringWithTimeZone, externalForecastTime);
        header.setLocationId(areaCode);

        for (ForecastData forecastData : forecastDataList) {
            // For records without a range, the zone comes from the offset after the 19-character
            // date-time.
            long timeZoneMillis = TimeZoneUtils.parseRawTimeZoneOffset(forecastData.localTime.substring(19));

            String sequence = "";

            if(warningSequence != null && !warningSequence.isEmpty())
            {
                sequence += " (ws " + warningSequence + ")";
            }

            // For example, identifier P, sequence 4, title T and comment rising give "P (ws 4): T
            // \n rising"; without a sequence the " (ws 4)" part is left out.
            contentHandler.setComment(productIdentifier + sequence + ": " + warningTitle + " \n" + forecastData.comment);
            contentHandler.setProperties(forecastData.propertiesBuilder.build());
            header.setParameterId(forecastData.parameter);
            // '.' is the decimal separator for the value string and its bounds; the dash
            // registered in parse counts as a missing value.
            contentHandler.setValueAndRange('.', forecastData.value, forecastData.valueRangeStart, forecastData.valueRangeEnd);

            // Ranged records use the computed millis; DateTime entries and failed ranges are
            // written at the local time, parsed in their own zone.
            if(forecastData.timeRangeTime != null) {
                contentHandler.setTimeAndRange(forecastData.timeRangeTime, forecastData.timeRangeStart,forecastData.timeRangeEnd);
            }else {
                contentHandler.setTime(TimeZoneUtils.getTimeZone(timeZoneMillis), dateFormatString,
                        forecastData.localTime.substring(0, 19));
            }
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.applyCurrentFields();
        }
    }
}
