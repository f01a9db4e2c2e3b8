/*
 * Provides shared header handling for NWS data card text files. Subclasses set contentHandler,
 * reader and virtualFileName, call parseHeaders, and then read the data lines using the fields it
 * fills in. parseHeaders reads '$' comment lines for optional missing and accumulated markers. It
 * then reads two fixed-column header lines that give the parameter, unit, time step, location,
 * period, values per line and field width, and it builds the shared DefaultTimeSeriesHeader.
 * parseValue and isAccumulatedValue compare raw fields against the two markers.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NwsDataCardAbstractTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = LogManager.getLogger();

    protected FastDateFormat dateFormat = null;
    protected TimeSeriesContentHandler contentHandler = null;
    protected LineReader reader = null;
    /**
     * Marker values, reset to -999 and -998 by each parseHeaders call and replaceable by '$'
     * lines.
     */
    private float missingValue;
    private float accumulatedValue;
    /**
     * Time step in milliseconds.
     */
    protected long interval;
    /**
     * Number of fields per data line and the character width of each field, both from the second
     * header line.
     */
    protected int numValues = 0;
    protected int width = 0;
    /**
     * Starts as the first of the header start month at 00:00; subclasses move it by interval per
     * value.
     */
    protected long currentTime;
    /**
     * First instant after the last month of the header period.
     */
    protected long endTime;
    protected String endYear;
    protected String startYear;
    protected ArrayList<Long> accumulatedTimes;
    protected String virtualFileName;
    protected DefaultTimeSeriesHeader header;
    private FastDateFormat startDateFormat = null;

    @Override
    public abstract void parse(LineReader reader, String fileName, TimeSeriesContentHandler dataConsumer) throws IOException;

    protected void parseHeaders() throws IOException {

        // Reset on each call, so markers from an earlier file do not carry over.
        missingValue = -999;
        accumulatedValue = -998;

        String line;
        while ((line = reader.readLine()) != null) {

            // Don't know when a line is smaller as less then two bytes
            if (line.length() < 2) {
                continue;
            }

            if (line.startsWith("$")) {
                if (line.contains("MISSING DATA=")) {
                    // Takes the first whitespace-delimited token after the marker, e.g. '$ MISSING
                    // DATA=-9999 X' gives -9999.
                    missingValue = TextUtils.parseFloat(line.split("MISSING DATA=")[1].split("\\s+")[0]);
                }
                if (line.contains("ACCUMULATED DATA=")) {
                    accumulatedValue = TextUtils.parseFloat(line.split("ACCUMULATED DATA=")[1].split("\\s+")[0]);
                }
            } else {
                // NwsDataCard line

                if (line.length() < 34) {
                    throw new IOException("Invalid header line " + line + " in " + this.virtualFileName);
                }
                String parameterId = line.substring(14, 18);
                String unit = line.substring(24, 28);
                String timeStepStr = line.substring(29, 31).trim();
                // Columns 29-30 hold hours, e.g. ' 6' gives 6 * 3600000 = 21600000 ms.
                interval = Long.parseLong(timeStepStr);
                // time step is given in hours
                interval *= 3600000L;
                // Location runs from column 34 to column 46, or to the end of a shorter line.
                String locationId = line.substring(34, Math.min(line.length(), 46)).trim(); // cleanup, hence trim

                // second header line holds the period, number of values per line and the value format
                line = reader.readLine();
                String timeSeriesLine = line;

                if (timeSeriesLine.length() < 24) {
                    throw new IOException("Invalid header line " + line + " in " + this.virtualFileName);
                }

                String timeString = "01-" + timeSeriesLine.substring(0, 2) + "-" + timeSeriesLine.substring(4, 8) + " 00:00";

                startDateFormat = FastDateFormat.getInstance("dd-MM-yyyy HH:mm", contentHandler.getDefaultTimeZone(), Locale.US, startDateFormat);
                startYear = timeSeriesLine.substring(4, 8);

                try {
                    currentTime = startDateFormat.parseToMillis(timeString);
                } catch (ParseException e) {
                    throw new IOException("Can not parse date from " + timeString + " in " + this.virtualFileName);
                }

                Calendar calendar = new FastGregorianCalendar(contentHandler.getDefaultTimeZone(), Locale.US);

                endYear = timeSeriesLine.substring(14, 18);
                timeString = "01-" + timeSeriesLine.substring(9, 11) + "-" + endYear + " 00:00";

                try {
                    // Adding a month includes the whole last month: end month 12 of year Y gives
                    // the first of month 1 in year Y+1.
                    calendar.setTime(startDateFormat.parse(timeString));
                    calendar.add(Calendar.MONTH, 1);
                    endTime = calendar.getTimeInMillis();
                } catch (ParseException e) {
                    throw new IOException("Can not parse date from " + timeString + " in " + this.virtualFileName);
                }

                numValues = Integer.parseInt(timeSeriesLine.substring(19, 21).trim());
                String valString = timeSeriesLine.substring(Math.min(timeSeriesLine.length(), 24));
                valString = valString.replaceAll("[^0-9.]", "");
                // Only digits and dots of the format are kept, and the integer part is the width,
                // e.g. 'F9.2' gives 9.
                width = Integer.parseInt(valString.split("\\.")[0]);

                // A blank location field fails the file.
                if (locationId == null || locationId.equals("")) {
                    throw new IOException("LocationId not found in header of " + this.virtualFileName);
                }

                if (parameterId == null || locationId.equals("")) {
                    throw new IOException("parameterId not found in header of " + this.virtualFileName);
                }

                if (unit == null || locationId.equals("")) {
                    throw new IOException("Unitnot found in header of " + this.virtualFileName);
                }

                header = new DefaultTimeSeriesHeader();
                header.setLocationId(locationId);
                header.setParameterId(parameterId);
                header.setUnit(unit);
                header.setTimeStep(SimpleEquidistantTimeStep.getInstance(interval));

                // Only the first header pair is read; the remaining lines are left for the
                // subclass.
                return;

            }
        }

        // Reached when the reader ends holding only short or '$' lines.
        throw new IOException("Can not find any data line " + this.virtualFileName);
    }

    /**
     * Unparseable text is logged and treated like the missing marker, so both come back as NaN.
     */
    protected float parseValue(String text) {
        try {
            if (TextUtils.parseFloat(text) == missingValue) {
                return Float.NaN;
            }
            return TextUtils.parseFloat(text);
        } catch (NumberFormatException e) {
            log.error("Value has incorrect format: %s %s", text, e);
            return Float.NaN;
        }
    }

    /**
     * Unparseable text never counts as an accumulated marker.
     */
    protected boolean isAccumulatedValue(String text) {
        try {
            return TextUtils.parseFloat(text) == accumulatedValue;
        } catch (NumberFormatException e) {
            log.error("Value has incorrect format: %s %s", text, e);
            return false;
        }
    }


}
