/*
 * Reads a text grid forecast: a forecast time from the fourth line, a line of dates and a line of
 * hours giving the value times, then rows of latitude, longitude and one value per time. Each row
 * goes into the cell of the handler's overruling geometry closest to its point, and after all rows
 * one coverage per time is passed to the handler. When the handler rejects the header for all
 * times, nothing past the forecast time line is read.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UruguayEtaSmnTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private static final Logger log = LogManager.getLogger();
    /**
     * Parses a date with abbreviated month name in the Spanish locale, then a space and an hour
     * followed by the literal UTC, taken as GMT.
     */
    private final FastDateFormat fastDateFormat = FastDateFormat.getInstance("dd/MMM/yyyy HH'UTC'", TimeZoneUtils.GMT, new Locale("es", "es"), null);

    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        //Example
        //-------------------------ETA_sample.dat-----------------------------------
        //Estimacion temprana de precipitaciones
        //DIRECCION NACIONAL DE METEOROLOGIA
        //BASADO EN EL ANALISIS DEL  28/ENE/2011 00UTC
        //
        //  28/ENE/2011           29/ENE/2011           30/ENE/2011
        //   06      12      18      00      06      12      18      00      06     12
        //-43.4 -70.6    0.0    0.0    0.0    0.0    0.0    0.0    0.0    0.0    0.0   0.0
        //-43.4 -70.1    0.0    0.0    0.0    0.0    0.0    0.0    0.0    0.0    0.0   0.0
        //-------------------------------------------------------------------------

        // Skip the first 3 lines
        reader.skipLines(3);

        // Parse the forecast time from the 4th line
        String[] forecastWords = reader.readLine(' ');
        int forecastWordCount = forecastWords.length;
        if (forecastWordCount < 2) {
            throw new IOException("Cannot read forecast time from line " + reader.getLineNumber() +
                    ". Example of the expected line : BASADO EN EL ANALISIS DEL  28/ENE/2011 00UTC");
        }
        // The forecast time is built from the last two words of the line, a date and an hour
        // ending in UTC, joined by one space.
        long forecastTime = fastDateFormat.parseToMillis(forecastWords[forecastWordCount - 2] + " " + forecastWords[forecastWordCount - 1]);

        DefaultTimeSeriesHeader tsHeader = new DefaultTimeSeriesHeader();
        tsHeader.setForecastTime(forecastTime);
        contentHandler.setTimeSeriesHeader(tsHeader);

        if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            // Read the date and time lines. Example :
            //  28/ENE/2011           29/ENE/2011           30/ENE/2011
            //   06      12      18      00      06      12      18      00      06     12
            reader.skipLines(1);
            final String[] dateWords = reader.readLine(' ');
            final String[] timeWords = reader.readLine(' ');
            // The date line must have exactly two more words than the time line. Time i is built
            // from date word i + 2 and time word i, with UTC added to a bare hour.
            if (dateWords.length - 2 != timeWords.length) {
                throw new IOException("Wrong format at line " + (reader.getLineNumber() - 1) + " and/or " + reader.getLineNumber() +
                        ". Number of dates is not the same as number of times: " + (dateWords.length - 2) + " != " + timeWords.length);
            }
            long[] times = new long[timeWords.length];
            for (int i = 0, n = timeWords.length; i < n; i++) {
                // A bare hour gets UTC appended to fit the format, e.g. date word D with hour "06"
                // is parsed as "D 06UTC"; an hour already ending in UTC is used as is.
                times[i] = fastDateFormat.parseToMillis(dateWords[i + 2] + " " + timeWords[i] + (timeWords[i].endsWith("UTC") ? "" : "UTC"));
            }

            // Prepare geometry
            Geometry geometry = contentHandler.getOverrulingGeometry();
            // Grid cells come only from the configured overruling geometry; without one the rows
            // cannot be placed and parsing stops.
            if (geometry == null) throw new IOException("Config error, no grid geometry defined for " + tsHeader.toString());
            int n = geometry.size();
            // values[time][cell] starts as NaN, so cells that no row maps to stay missing.
            float[][] values = new float[times.length][n];
            for (int i = 0, m = times.length; i < m; i++) Arrays.fill(values[i], Float.NaN);
            EditableGeoPoint point = geometry.getGeoDatum().createEditablePoint();

            // Read the grid values
            int nrRequiredWords = dateWords.length;
            String[] words = new String[nrRequiredWords];
            int indexOfClosestPoint;
            int nrWords, errCount = 0;
            while ((nrWords = reader.readLine(' ', words)) != -1) {
                if (nrWords != nrRequiredWords) {
                    throw new IOException("Wrong format at line " + reader.getLineNumber() +
                            ". The line should contain lat, lon and " + nrRequiredWords + " values, separated by spaces");
                }
                point.setLatLongZ(Double.parseDouble(words[0]), Double.parseDouble(words[1]), 0.);
                indexOfClosestPoint = geometry.indexOfClosestPoint(point);
                // A point with no matching cell is skipped and counted rather than failing the
                // file, and the count is logged as one warning after all rows. Two rows mapping to
                // the same cell leave the later row's values.
                if (indexOfClosestPoint == -1) {
                    if (log.isDebugEnabled())
                        log.debug(fileName + " : grid point " + point + " in the file does not match a cell in the geometry in grids.xml");
                    errCount++;
                    continue;
                }
                for (int i = 0, m = times.length; i < m; i++) {
                    values[i][indexOfClosestPoint] = TextUtils.parseFloat(words[i + 2]);
                }
            }
            if (errCount > 0)
                log.warn(fileName + " : " + errCount + " grid points did not match a cell in the geometry in grids.xml. See debug messages for exact points");

            // Pass the values to the content handler
            for (int i = 0, m = times.length; i < m; i++) {
                contentHandler.setTime(times[i]);
                // The time is set before the rejection check because the check applies to the
                // current time, so rejected times are dropped one by one.
                if (!contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                    contentHandler.setCoverageValues(values[i]);
                    contentHandler.applyCurrentFields();
                }
            }
        } else {
            if (log.isDebugEnabled()) log.debug(fileName + " is skipped. Header: " + tsHeader.toString());
        }
    }
}
