/*
 * Reads a whitespace-separated file whose first line lists location ids after a 17-character
 * prefix. Each record holds year, month, day, hour and minute, then one value per location.
 * parseFile checks the header, registers one alias per location in column order, and then builds a
 * time for each record with a Calendar in the handler's default time zone. It sends each
 * location's value unless the handler rejects that series for all times. Malformed records are
 * logged and skipped, and one summary error is logged at the end.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.Calendar;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Implementation of WSD file format.
 */
public class WsdTimeSeriesParser implements TextParser<TimeSeriesContentHandler>{
    private static final Logger log =  Logger.getLogger(WsdTimeSeriesParser.class);

    public static final String readerType = "WSD";
    private float missingValue = Float.NaN;

    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler;


    @Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        this.reader = reader;

        parseFile(virtualFileName);
    }


    private void parseFile(final String filename) throws IOException  {
        // Values start at field 5, after the five date and time fields.
        int valueIndex =5;

        Calendar dateRead = Calendar.getInstance(contentHandler.getDefaultTimeZone());   //TODO: should the timezone be used here explicitly ?
        boolean invalidRecordsFound = false;

        //Read header record, get all the locations:
        String line;
        line = reader.readLine();
        if (line==null) {
            throw new IOException("File is empty ? It does not contain the header line (first line)");
        }
        // Lines shorter than 17 characters are rejected; exactly 17 leaves an empty location list,
        // which the check below handles.
        if (line.length() < 17) {
            throw new IOException("First (header) line does not contain any locations !");
        }

        // An invalid prefix ends parsing quietly after logging, without reading any data.
        if (!headerLineFormatValid(line, 17)) return;
        String locationLine = line.substring(17);
        String[] wsdLocations = TextUtils.split(locationLine,' ');
        if (wsdLocations.length<1) {
            throw new IOException("First (header) line does not contain any locations !");
        }

        for (int i=0; i < wsdLocations.length; i++) {
            DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
            timeSeriesHeader.setLocationId(wsdLocations[i]);
            // The alias index equals the location's position in the header and is selected again
            // by setTimeSeriesHeader(j).
            contentHandler.createTimeSeriesHeaderAlias(i, timeSeriesHeader);
        }

        //Read the data:
        while ((line=reader.readLine())!=null) {
            if (line.isEmpty() || line.charAt(0)=='!')  continue;    //empty or comment line
            String[] substr = TextUtils.split(line,' ');
            if (substr.length<5) {
                invalidRecordsFound=true;
                log.error("Invalid record: " + line);
                continue;
            }
            // Clearing resets seconds and milliseconds so the time holds only the minutes read.
            dateRead.clear();
            // Blank or non-numeric fields give Integer.MIN_VALUE, which is handed to the Calendar
            // unchanged.
            int year  = parseIntValue(substr[0]);
            int month = parseIntValue(substr[1])-1;  //month indices start from zero in Java
            int day   = parseIntValue(substr[2]);
            int hour  = parseIntValue(substr[3]);
            int min   = parseIntValue(substr[4]);
            dateRead.set(year, month, day, hour, min);
            long time = dateRead.getTimeInMillis();
            // With three locations a record needs at least 8 fields; any extra fields are ignored.
            if (substr.length < valueIndex + wsdLocations.length) {
                invalidRecordsFound = true;
                log.error("Line contains less values than the number of locations: " + line);
                continue;
            }
            for (int j=0; j<wsdLocations.length; j++) {
                contentHandler.setTimeSeriesHeader(j);
                // Values for series the handler rejects for all times are not parsed or sent.
                if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                    float value = parseValue(substr[valueIndex + j]);
                    contentHandler.setTime(time);
                    contentHandler.setValue(value);
                    contentHandler.applyCurrentFields();
                }
            }

        }

        if (invalidRecordsFound) {
            log.error("Not all data read. File contains incomplete records: " + filename);
        }
    }



    /**
     * @return true if the first position-th characters are empty or present the valid datum
     */
    private boolean headerLineFormatValid(String header, int position) {
        boolean valid = true;
        // If the prefix is not blank it must split into exactly five fields, the fifth of them an
        // integer.
        String datumPart = header.substring(0, position);
        if (datumPart.trim().length() > 0) {
            String[] fields = TextUtils.split(datumPart, ' ');
            if (fields.length != 5 || !isNumber(fields[4])) {
                log.error("Format of the first line is invalid. The positions 1-" + position +
                    " must be empty or occupied by datum:  '" + datumPart + '\'');
                valid = false;
            }
        }
        return valid;
    }

    private boolean isNumber(String valueText) {
        boolean isNumber = false;
        try {
            Integer.parseInt(valueText);
            isNumber = true;
        }
        catch (NumberFormatException ex) {
            ;
        }
        return isNumber;
    }

    /**
     * Non-numeric text gives NaN and blank text gives missingValue, which is also NaN.
     */
    private float parseValue(String buffer) {
        float value = Float.NaN;
        if (buffer != null) {
            String valueText = buffer.trim();
            if (valueText.length() > 0) {
                try {
                    value = TextUtils.parseFloat(valueText);
                }
                catch (NumberFormatException ex) {
                    value = Float.NaN;
                }
            }
            else {
                value = missingValue;
            }
        }
        return value;
    }

    /**
     * Null, empty or non-numeric text yields Integer.MIN_VALUE.
     */
    private int parseIntValue(String  valueText) {
        int value = Integer.MIN_VALUE;
        if (valueText !=null && valueText.length()>0) {
            try {
                value = Integer.parseInt(valueText);
            }
            catch (NumberFormatException ex) {
                value = Integer.MIN_VALUE;
            }
        }
        return value;
    }

}
