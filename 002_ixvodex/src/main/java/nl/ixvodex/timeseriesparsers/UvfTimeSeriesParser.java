/*
 * Reads a fixed-column text format made of blocks. Each block is opened by a line starting with
 * "*Z", followed by three header lines (parameter and unit, location, start time) and then data
 * lines holding a ten-character timestamp and a value. parse looks for the marker, parseHeader
 * consumes the header lines, and parseSeries reads data until the next "*Z" line or end of input.
 * Because data lines carry only two-digit years, the century found in the header drives how full
 * years are rebuilt.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class UvfTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    private FastDateFormat dateFormat;
    private long startTime;
    private String fileName;
    private String currentLine;
    private int century;

    @Override
    public void parse(LineReader reader, String path, TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", this.contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);

        this.reader = reader;
        // Empty lines and lines starting with '$' never reach the column offsets used below.
        this.reader.setSkipEmptyLines(true);
        this.reader.setCommentLinePrefix('$');
        this.fileName = path;

        currentLine = "";
        while (currentLine != null) {
            // parseSeries returns with currentLine already on the next "*Z" line or null, so the
            // loop starts the next block without reading again.
            if (currentLine.startsWith("*Z")) {
                TimeSeriesHeader header = parseHeader();
                this.contentHandler.setNewTimeSeriesHeader(header);
                parseSeries();
            } else {
                currentLine = this.reader.readLine();
            }
        }
    }

    private TimeSeriesHeader parseHeader() throws IOException {

        DefaultTimeSeriesHeader ts = new DefaultTimeSeriesHeader();

        // current line = *ZSTR?
        currentLine = reader.readLine();
        century = getCentury(currentLine, contentHandler.getDefaultTimeZone());
        // Columns 0-14 hold the parameter and columns 15-29 the unit, with the unit cut at the
        // line's end when the line is shorter.
        ts.setParameterId(currentLine.substring(0, 15).trim());
        ts.setUnit(currentLine.substring(15, currentLine.length() < 30 ? currentLine.length() : 30).trim());
        // current line = *ZOBS?
        currentLine = reader.readLine();
        ts.setLocationId(currentLine.substring(0, 15).trim());
        // current line = *ZBEG? eindig op *ZBEG (of laatste lijn = "")
        currentLine = reader.readLine();
        try {
            // The century plus ten characters gives the twelve digits that yyyyMMddHHmm needs,
            // e.g. 20 followed by yyMMddHHmm.
            startTime = dateFormat.parseToMillis(century + currentLine.substring(0, 10));
        } catch (ParseException exc) {
            throw new IOException("Error parsing date in header of UVF file " + fileName + ". Line: " + currentLine, exc);
        }
        ts.setForecastTime(startTime);
        return ts;
    }

    private void parseSeries() throws IOException {
        // current line = *ZQGR?
        currentLine = reader.readLine();
        long time;
        int previousDigit = Integer.MAX_VALUE; // eerste digit is altijd lager dan dit getal (altijd een stijgende lijn in de tijd).
        // year is the two-digit prefix placed before each ten-character timestamp. The first data
        // line always increments it, because any digit is below MAX_VALUE, so it starts at the
        // header century; later, a drop in the leading digit (for example 9 then 0) moves it on by
        // one, e.g. from 19 to 20.
        int year = century - 1; // kan alleen sneller dan startwaarde van de jaareeks gaan, dus -1.

        while (currentLine != null && !currentLine.startsWith("*Z")) {    // laatste lijn = "" of *ZDIM

            try {
                // als digit lager is dan de vorige digit, dan verspringen we naar het volgende jaar
                int digit = TextUtils.parseInt(currentLine.substring(0, 1));
                if (digit < previousDigit) {
                    year += 1;
                }
                previousDigit = digit;
                time = dateFormat.parseToMillis(year + currentLine.substring(0, 10));
            } catch (Exception exc) {
                throw new IOException("Error parsing date in UVF file " + fileName + ". Line: " + currentLine, exc);
            }

            contentHandler.setTime(time);
            // The value is read from columns 10-19, or up to the line's end when the line is
            // shorter.
            contentHandler.setValue(Float.parseFloat(currentLine.substring(10, (currentLine.length() < 20 ? currentLine.length() : 20))));
            contentHandler.applyCurrentFields();
            currentLine = reader.readLine();
        }
    }

    private int getCentury(String paramLine, TimeZone timeZone) throws IOException {
        // A line under 34 characters after trimming carries no century, so the clock supplies it;
        // otherwise columns 30-31 hold it.
        if (paramLine.trim().length() < 34)
            return getDefaultCentury(timeZone);
        String centSubStr = paramLine.substring(30, 32).trim();
        int cent;
        try {
            cent = TextUtils.parseInt(centSubStr);
        } catch (NumberFormatException nfe) {
            throw new IOException("Error parsing century in UVF file " + fileName + ". Line: " + paramLine, nfe);
        }
        return cent;
    }

    private static int getDefaultCentury(TimeZone timeZone) {
        //return default century based on current time.
        FastGregorianCalendar gc = new FastGregorianCalendar(timeZone, Locale.US);
        gc.setTimeInMillis(System.currentTimeMillis());
        int year = gc.get(Calendar.YEAR); // i.e. 2000
        // Integer division by 100 keeps the first two digits of the four-digit year.
        return year / 100;  // i.e. 20
    }
}
