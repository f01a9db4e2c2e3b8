/*
 * Reads comma-separated telemetry lines of date, time, location, code and values, and maps
 * numbered value columns to parameters per location. parse first turns the wanted headers into
 * columnDefinitionMap (location id to column number to parameter id) through
 * createColumnDefinitionMap. readFile then streams the lines, and for each mapped location with a
 * valid date it passes each configured column's value to storeValue. storeValue sends it to the
 * content handler under a fresh header whose qualifier is the column number. The reader, handler
 * and map are held in fields for the private methods, so setTimeSeriesHeaders must be called
 * before parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

/**
 * Parser for comma separated WAPDA telemetry files. Every line contains date, time, location id and a code,
 * followed by the values. The column number of a value is passed as the first qualifier in the id mapping.
 */
public class WapdaTelemetricTimeSeriesParser implements TextParser<TimeSeriesContentHandler>,TimeSeriesHeadersConsumer{
    private static final Logger log =  Logger.getLogger(WapdaTelemetricTimeSeriesParser.class);

    /**
     * Sentinel returned by parseDate when date or time cannot be parsed.
     */
    private static final long TIME_UNDEFINED = Long.MIN_VALUE;
    private static final int COLUMN_UNDEFINED = -1;
    /**
     * Value used for an empty cell; it differs from NEGATIVE_INFINITY, which parseValue returns
     * for text that is not a number.
     */
    private float missingValue = Float.NaN;

    private DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    private LineReader reader = null;
    private Map columnDefinitionMap;            //Input columns per location, built from the wanted headers
    private TimeSeriesContentHandler contentHandler;
    private TimeSeriesHeader[] wantedHeaders;    //headers passed from the time series set configuration (normally from the ID mapping)

    /**
     * @param timeSeriesHeaders Headers passed from the time series set configuration
     */
    @Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.wantedHeaders = timeSeriesHeaders;
    }


    @Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        // The shared format gets the handler's time zone before any line is parsed, so times are
        // read in that zone.
        dateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());
        this.reader = reader;

        //Transform the list of headers to the local variable:
        if (wantedHeaders.length<1) {
            log.error("No 'wanted headers' passed to this parser. Check id mapping !");
            return;
        }
        columnDefinitionMap = createColumnDefinitionMap(wantedHeaders);
        // Returns without reading when no mapping entry was usable; createColumnDefinitionMap has
        // already logged why.
        if (columnDefinitionMap.size()<1) return;

        readFile();
    }

    /**
     * Reads all values from the file and writes them the content handler.
     */
    private boolean readFile() throws IOException {
        boolean done = true;
        String line;
        int lineCount = 0;
        while ((line = reader.readLine())!=null) {
            lineCount++;
            String[] substr = TextUtils.split(line, ',');
            // More than four fields are needed so that at least one value follows date, time,
            // location and code; lines of exactly four fields are skipped without a log entry.
            if (substr.length > 4) {
                String locId = substr[2];

                if (columnDefinitionMap.get(locId)==null) {    //if this location is not in the list specified in id-mapping
                    continue;
                }

                // The date is parsed only for mapped locations, so unmapped lines never produce
                // date errors.
                long time = parseDate(substr[0], substr[1]);
                if (time!=TIME_UNDEFINED) {
                    Map columnParam = (Map)columnDefinitionMap.get(locId);
                    int columnNr=0;
                    for (int i=4; i<substr.length; i++) {        //first four columns: date,time,locId,code - those are already processed
                        // Column numbers are 1-based from the fifth field, e.g. in
                        // "d,t,L1,c,1.5,2.0" column 1 is 1.5 and column 2 is 2.0.
                        columnNr++;
                        // The int is autoboxed to Integer, matching the Integer keys put in
                        // createColumnDefinitionMap.
                        if (columnParam.get(columnNr)!=null) {
                            String parId = (String)columnParam.get(columnNr);
                            float value = parseValue(substr[i]);
                            // An unparseable value is logged and skipped, and the other columns of
                            // the same line are still stored.
                            if (value!=Float.NEGATIVE_INFINITY) {
                                storeValue(locId, parId, columnNr, time, value);
                            } else {
                                log.error("Cannot parse value for parameter " + parId + " and location " + locId + " from the line (invalid format ?): " + line);
                            }

                        }

                    }
                    // This compares how many values were read with how many columns are
                    // configured; with columns 1 and 5 configured and three values present, 3 is
                    // not below 2, so no warning is logged.
                    if (columnNr<columnParam.size()){
                        log.warn(String.valueOf(columnParam.size()) + " parameters configured in reader config-file for location " + locId + ", but only " + String.valueOf(columnNr) + " values present in the line nr." + String.valueOf(lineCount) + ": " + line);
                    }
                }

            } else {
                if (substr.length < 4)
                    log.error("Line nr." + String.valueOf(lineCount) + " - invalid format." +
                            "It should contain at least 4 columns (date,time,locID,code): " + line);
            }
        }
        return done;
    }

    private void storeValue(String locId, String parId, int columnNr, long time, float value) throws IOException {
        // A new header is built for every value, with the column number as the only qualifier, so
        // one location and parameter read from two columns form two series.
        DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        timeSeriesHeader.setLocationId(locId);
        timeSeriesHeader.setParameterId(parId);
        timeSeriesHeader.setQualifierIds(new String[]{String.valueOf(columnNr)});
        contentHandler.setTimeSeriesHeader(timeSeriesHeader);
        contentHandler.setTime(time);
        contentHandler.setValue(value);
        contentHandler.applyCurrentFields();

    }

    /**
     * Parses date and time and returns the time as elapsed milliseconds.
     * @return TIME_UNDEFINED if date and time is not defined in correct pattern
     */
    private long parseDate(String strDateIn, String strTimeIn) {
        long date = TIME_UNDEFINED;

        if (strDateIn != null && strTimeIn!=null) {
            String strDate = strDateIn.trim();
            String strTime = strTimeIn.trim();
            // Both trimmed parts must be longer than four characters; shorter ones fall through to
            // TIME_UNDEFINED and are logged.
            if (strDate.length()>4 && strTime.length()>4) {
                String strDateTime = strDate + ' ' + strTime;
                try {
                    date = dateFormat.parse(strDateTime).getTime();
                }
                catch (ParseException ex) {
                    date = WapdaTelemetricTimeSeriesParser.TIME_UNDEFINED;
                }
            }
        }
        if (date == WapdaTelemetricTimeSeriesParser.TIME_UNDEFINED) {
            log.error("The date and/or time format is not correct: " + strDateIn + ',' + strTimeIn);
        }
        return date;

    }

    private float parseValue(String buffer) {
        // Returns NEGATIVE_INFINITY for null or non-numeric text and missingValue for blank text.
        float value = Float.NEGATIVE_INFINITY;
        if (buffer != null) {
            String valueText = buffer.trim();
            if (valueText.length() > 0) {
                try {
                    value = TextUtils.parseFloat(valueText);
                }
                catch (NumberFormatException ex) {
                    value = Float.NEGATIVE_INFINITY;
                }
            }
            else {
                value = missingValue;
            }
        }
        return value;
    }

     /**
     * Processes the headers passed from the master reader
     * @param wantedHeaders: time series headers passed from the master reader (normally the ID mapping)
     * @return map from location id to a map from column number to parameter id
     */
      private Map createColumnDefinitionMap(TimeSeriesHeader[] wantedHeaders) {
          Map locationMap = new HashMap();
        int n = wantedHeaders.length;
        for (int i = 0; i < n; i++) {
            TimeSeriesHeader wantedHeader = wantedHeaders[i];
            String locId = wantedHeader.getLocationId();
            String parId = wantedHeader.getParameterId();
            // The column number is taken from the first qualifier; with no qualifiers it is null
            // and later rejected.
            String strColumn = (wantedHeader.getQualifierCount() == 0) ? null : wantedHeader.
                               getQualifierId(0);
            if (locId!=null && parId != null) {
                int col = determineColumn(strColumn);
                // Values below 1 cover a missing qualifier, non-numeric text, zero and negative
                // numbers.
                if (col<1) {
                    log.error("Import.Error: importing wapdaTelemetric: " +
                              " no resp. wrong parameter qualifier specified (" +
                              strColumn + ") in the id-mapping " +
                              "for loc/par " + locId + '/' + parId +
                              ". My means of parameter qualifier the mandatory column number must be specified !" );
                } else {
                    if (locationMap.get(locId)!=null) {
                        Map columnParam = (Map)locationMap.get(locId);
                        // If a column is mapped twice for one location, the first parameter is
                        // kept and the later one is only logged.
                        if (columnParam.get(col)==null) {       //if not already defined:
                            columnParam.put(col, parId);
                        } else {
                            log.error("Column defined more than once in the id-mapping file. Loc,par, column:" + locId + ',' + parId + ',' + col);
                        }
                    } else {
                        Map columnParam = new HashMap();
                        columnParam.put(col,parId);
                        locationMap.put(locId, columnParam);
                    }
                }
            } else {
                log.error("Both location and parameter Id must be specified in id-mapping for this timeseries reader ! Currantly specified: " + locId + ',' + parId);
            }

        }

        return locationMap;
    }

    /**
     * Returns COLUMN_UNDEFINED (-1) for null or non-integer text, otherwise the parsed number
     * unchanged.
     */
    private int determineColumn(String columnText) {
        int columnNumber;
        if (columnText==null) {
            return COLUMN_UNDEFINED;
        } else {
            try {
                columnNumber = Integer.parseInt(columnText);
            }
            catch (NumberFormatException ex) {
                columnNumber = COLUMN_UNDEFINED;
            }
        }

        return columnNumber;
    }
}
