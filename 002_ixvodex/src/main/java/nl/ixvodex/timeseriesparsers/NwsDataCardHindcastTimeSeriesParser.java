/*
 * Reads NWS data card hindcast files, in which each ensemble member is a run of data lines
 * starting in the forecast month of a different year. The leading yyyyMMdd of the file name sets
 * the forecast time and sets the first of that month as each member's start; values at or before
 * the forecast time are skipped. Each member is announced with the index century * 100 plus its
 * two-digit year. Values then go to the handler, with accumulated runs spread evenly and missing
 * values held until a real value follows.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NwsDataCardHindcastTimeSeriesParser extends NwsDataCardAbstractTimeSeriesParser {

    private static final Logger log = LogManager.getLogger();

    private FastDateFormat fileNameDateFormat = null;

    private int ensembleMember;
    /**
     * Noon of the day in the file name; values at or before it are not emitted.
     */
    private long forecastTime;
    /**
     * Noon of the first day of the file-name month, where the time count of every member restarts.
     */
    private long dataStartTime;
    private int forecastStartMonth;
    /**
     * Times of missing values not yet emitted; they are written as NaN only once a real value
     * follows, so a missing run at the end of a member is dropped.
     */
    private ArrayList<Long> missingValues;
    private int yearOnInputLine;
    /**
     * Leading two digits of the header start year, raised when member years wrap past 99.
     */
    private int century;

    public NwsDataCardHindcastTimeSeriesParser() {
    }

    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler dataConsumer) throws IOException {

        contentHandler = dataConsumer;
        this.reader = reader;
        this.virtualFileName = fileName;

        fileNameDateFormat = FastDateFormat.getInstance("yyyyMMdd", contentHandler.getDefaultTimeZone(), Locale.getDefault(), fileNameDateFormat);
        dateFormat = FastDateFormat.getInstance("Myy", contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);

        parseHeaders();

        String name = FileUtils.getNameWithoutExt(fileName).toLowerCase();

        // times are taken at noon of the day in the file name
        try {
            // 43200000 ms is 12 hours; for a name beginning yyyyMMdd, forecastTime is noon on day
            // dd and dataStartTime is noon on day 01 of the same month.
            forecastTime = fileNameDateFormat.parseToMillis(name.substring(0, 8)) + 43200000L;
            dataStartTime = fileNameDateFormat.parseToMillis(name.substring(0, 6) + "01") + 43200000L;
        } catch (ParseException e) {
            throw createCanNotParseException(fileName);
        }

        // Header forecast time is one step after that noon, the first time that can be emitted.
        header.setForecastTime(forecastTime + interval);

        forecastStartMonth = Integer.parseInt(name.substring(4, 6));
        accumulatedTimes = new ArrayList<Long>();
        missingValues = new ArrayList<Long>();

        // Starting at -1 lets the first line in the forecast month open a member without raising
        // the century.
        ensembleMember = -1;

        century = Integer.parseInt(startYear.substring(0, 2));

        String line;
        while ((line = this.reader.readLine()) != null) {
            parseDataLine(line);
        }

        // Compares the two-digit year of the last data line with the header end year taken from
        // its fourth character on; a mismatch only logs warnings and keeps the values already
        // delivered.
        if (yearOnInputLine != Integer.parseInt(endYear.substring(3).trim())) {
            log.warn("File " + fileName + " appears corrupt");
            log.warn("Header states last ensemble member to be: " + endYear);
            log.warn("Data extends to: " + yearOnInputLine);
        }
    }

    private void parseDataLine(String dataline) throws IOException {

        // Each new member restarts at the start of the month and drops missing and accumulated
        // times still held back.
        if (isNewEnsembleMember(dataline)) {
            // E.g. century 19 and member year 87 give index 1987.
            header.setEnsembleMemberIndex(century * 100 + ensembleMember);
            contentHandler.setNewTimeSeriesHeader(header);
            currentTime = dataStartTime;
            missingValues.clear();
            accumulatedTimes.clear();
        }

        // Values start at column 20, and each of the numValues fields is width characters wide.
        String values = dataline.substring(20);

        for (int i = 0; i < numValues; i++) {
            // A short tail ends the line; it is logged only when it starts with digits, so
            // trailing blanks pass quietly.
            if (values.length() < width) {
                if (values.matches("\\s*\\d+.*")) { // There is something to read
                    log.error("Last data entry ( " + values + ") too short for format\n");
                    log.error(dataline);
                }
                break;
            }

            // Time advances before each value, so a member's first value falls one interval after
            // dataStartTime.
            currentTime += interval;

            // Fields at or before the forecast time are still consumed but not emitted.
            if (currentTime > forecastTime) {

                String valueStr = values.substring(0, width).trim();

                // An accumulated marker only records its time; the next real value is spread over
                // the recorded times.
                if (isAccumulatedValue(valueStr)) {
                    accumulatedTimes.add(currentTime);
                } else if (accumulatedTimes.size() > 0) {
                    accumulatedTimes.add(currentTime);
                    int count = accumulatedTimes.size();
                    // The value is split over the marked times plus its own: two markers then 9.0
                    // give 3.0 at each of the three times, and a missing value here makes all of
                    // them NaN.
                    float average = parseValue(valueStr) / count;
                    for (int j = 0; j < count; j++) {
                        contentHandler.setTime(accumulatedTimes.get(j));
                        contentHandler.setValue(average);
                        contentHandler.applyCurrentFields();
                    }
                    accumulatedTimes.clear();
                } else {
                    float value = parseValue(valueStr);
                    if (Float.isNaN(value)) {
                        missingValues.add(currentTime);
                    } else {
                        if (missingValues.size() > 0) {
                            for (long missingTime : missingValues) {
                                contentHandler.setTime(missingTime);
                                contentHandler.setValue(Float.NaN);
                                contentHandler.applyCurrentFields();
                            }
                            missingValues.clear();
                        }
                        contentHandler.setTime(currentTime);
                        contentHandler.setValue(value);
                        contentHandler.applyCurrentFields();
                    }
                }
            }
            values = values.substring(width);
        }
    }

    private boolean isNewEnsembleMember(String dataline) {
        // Extract interesting characters
        int month = Integer.parseInt(dataline.substring(12, 14).trim());
        yearOnInputLine = Integer.parseInt(dataline.substring(14, 16).trim());

        // A smaller year than the current member means the two digits wrapped, e.g. 99 then 00, so
        // the century goes from 19 to 20 and the indexes run 1999 then 2000.
        if (month == forecastStartMonth && yearOnInputLine != ensembleMember) {
            if (yearOnInputLine < ensembleMember) {
                century++;
            }
            ensembleMember = yearOnInputLine;
            return true;
        }

        return false;
    }

    private static IOException createCanNotParseException(String filename) {
        return new IOException("Pattern of Nwsdatacard-Hindcast fileName name should start with 'yyyMMdd' and not " + filename);
    }

}
