/*
 * Reads a space-separated grid forecast table and turns it into one coverage per lead time. The
 * forecast time is taken from the file name. The first line holds two coordinate columns followed
 * by lead tokens such as p01, and each later line gives a longitude, a latitude and one value per
 * lead time. Each row is matched to the closest cell of the handler's overruling geometry. After
 * all rows are read, the values go to the handler one time step at a time. parse stores the
 * handler in a field before calling setHeader and putCoverages, because both read it from there.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import nl.ixvodex.util.Arguments;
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

public class EtaSmnTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = LogManager.getLogger();

    /**
     * The yyyyMMddHH part is read from the bare file name between quoted literal runs, in GMT,
     * with literal case ignored (see getForecastTimeFromFileName).
     */
    private final String forecastDateTimePattern = "'??????????'yyyyMMddHH'????'";
    /**
     * Set at the start of parse; setHeader and putCoverages depend on it being the current
     * handler.
     */
    private TimeSeriesContentHandler contentHandler = null;

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // grab arguments
        Arguments.require
                .notNull(reader)
                .notNull(virtualFileName)
                .notNull(contentHandler);

        // housekeeping
        this.contentHandler = contentHandler;
        // Directories are stripped first so the pattern only sees the name itself.
        final long forecastTime = getForecastTimeFromFileName(getFileName(virtualFileName));
        final DefaultTimeSeriesHeader header = setHeader(forecastTime, virtualFileName);
        // A null header means the handler rejects every time for this forecast, so the body is not
        // read at all.
        if (header == null) return;
        // get the deltaT time stamps from the header line
        final String[] tableHeader = reader.readLine(' ');
        // Columns 0 and 1 are coordinates and every further token is a lead time. Fewer than two
        // tokens is a format error. Exactly two means a file with no time steps, which only gets a
        // warning, as does an empty file.
        if (tableHeader != null && tableHeader.length < 2) {
            throw new IOException(reader.getVirtualFileName() + " has invalid format ! First line read:" + reader.getCurrentLine() +
                    ",   expected: lon  lat   p01  p02  ...");
        } else if (tableHeader == null || tableHeader.length < 3) {
            log.warn(reader.getVirtualFileName() + "  is empty or does not have any events. First line read:"
                    + reader.getCurrentLine());
            return;
        }
        final long[] deltaTs = new long[tableHeader.length - 2];
        for (int i = 2, len = tableHeader.length; i < len; i++) {
            // Each lead token is added to the forecast time: forecast time T with token p06 gives
            // T + 6 * 3600000 = T + 21600000 ms.
            deltaTs[i - 2] = forecastTime + parseMillis(tableHeader[i]);
        }
        // pre-allocate an array of arrays with NaN values
        final Geometry grid = contentHandler.getOverrulingGeometry();
        // The geometry is required to map file coordinates to cell indexes.
        if (grid==null) {
            throw new IOException(("Config error, no grid geometry defined for "+header));
        }
        final int nc = grid.size();
        // Indexed as [time step][cell], and NaN-filled so cells that get no row stay missing.
        final float[][] values = new float[deltaTs.length][nc];

        for (int i = 0, len = deltaTs.length; i < len; i++) Arrays.fill(values[i], Float.NaN);
        // A single point is reused for every row to avoid allocating one per line.
        final EditableGeoPoint point = grid.getGeoDatum().createEditablePoint();
        String[] fields = null;
        int unmatchedPointsCount = 0;
        while ((fields = reader.readLine(' ')) != null) {
            // Every data row must have exactly as many tokens as the header line.
            if (fields.length != tableHeader.length)
                throw new IOException("Wrong format at line " + reader.getLineNumber() + ". The line should contain lat, lon and " +
                        (tableHeader.length - 2) + " values, separated by spaces");
            double lon = Double.parseDouble(fields[0]), lat = Double.parseDouble(fields[1]);
            // Column 0 is longitude and column 1 latitude, while setLatLongZ takes latitude first.
            point.setLatLongZ(lat, lon, 0);
            // A value of -1 means no cell matches. A later row that maps to an already filled cell
            // overwrites it.
            int idx = grid.indexOfClosestPoint(point);

            // points outside the geometry are only counted and logged
            if (idx == -1) {
                if (log.isDebugEnabled())
                    log.debug(virtualFileName + " : grid point " + point + " in the file does not match a cell in the geometry in grids.xml");
                unmatchedPointsCount++;
            } else
                for (int i = 0; i < deltaTs.length; i++) values[i][idx] = TextUtils.parseFloat(fields[i + 2]);
        }
        if (unmatchedPointsCount > 0)
            log.warn(virtualFileName + " : " + unmatchedPointsCount +
                    " grid points did not match a cell in the geometry in grids.xml. See debug messages for exact points");
        // Values are handed over only after the whole file has parsed without error.
        putCoverages(deltaTs, values);
    }

    /**
     * Expects "p" followed by whole hours, so "p01" gives 3600000 ms and "p12" gives 43200000. A
     * bare "p", a missing "p" or non-numeric hours throws IOException.
     */
    private static long parseMillis(String token) throws IOException {
        if (!token.startsWith("p") || token.length() < 2)
            throw new IOException("Wrong header. Read:" + token + ",  expected for example: p01");
        try {
            return 3600000L * Integer.parseInt(token.substring(1));
        } catch (NumberFormatException e) {
            throw new IOException("Cannot parse hours from " + token);
        }
    }

    /**
     * The header is set on the handler before the rejection check, since that check inspects the
     * current header.
     */
    private DefaultTimeSeriesHeader setHeader(long forecastTime, String virtualFileName) {
        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setForecastTime(forecastTime);
        contentHandler.setTimeSeriesHeader(header);
        if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            if (log.isDebugEnabled()) log.debug(virtualFileName + " is skipped. Header: " + header);
            return null;
        }
        return header;
    }

    /**
     * setTime must come before the per-time rejection check, which tests the time just set.
     */
    private void putCoverages(long[] deltaTs, float[][] values) {
        for (int i = 0, l = deltaTs.length; i < l; i++) {
            contentHandler.setTime(deltaTs[i]);
            if (!contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                contentHandler.setCoverageValues(values[i]);
                contentHandler.applyCurrentFields();
            }
        }
    }

    private long getForecastTimeFromFileName(String fileName) throws IOException {
        try {
            // A name that does not fit the pattern surfaces as an IOException that names the
            // pattern.
            final FastDateFormat format = FastDateFormat.getInstance(forecastDateTimePattern, TimeZoneUtils.GMT, Locale.US, null);
            format.setIgnoreCaseLiterals(true);
            return format.parseToMillis(fileName);
        } catch (ParseException e) {
            throw new IOException("Can not parse forecast time from file name " + fileName + " using pattern " + forecastDateTimePattern);
        }
    }

    /**
     * Scans backwards for the last '/' or '\\', so "a/b\\c.txt" gives "c.txt". A path without
     * separators is returned whole, and a path ending in a separator gives an empty string.
     */
    public static String getFileName(String path) {
        for (int i = path.length() - 1; i >= 0; i--) {
            char c = path.charAt(i);
            if (c == '/') return path.substring(i + 1);
            if (c == '\\') return path.substring(i + 1);
        }
        return path;
    }

}
