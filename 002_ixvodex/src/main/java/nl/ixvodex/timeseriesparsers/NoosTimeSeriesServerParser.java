/*
 * Reads NOOS-style text time series, either from a local reader or by querying a get_series.php
 * web service, and passes each time and value to a TimeSeriesContentHandler. Before a server read,
 * the consumer setters supply the headers, a required period, the properties and the time zero.
 * The server path groups the headers by their single qualifier, sent as source, and then by
 * parameter id, sent as unit. It requests up to 40 locations at a time with Basic authentication
 * and parses each response. Both paths end in the private parse, which walks '#' header blocks and
 * 'yyyyMMddHHmm value' lines. It matches each block to a configured header by position, or builds
 * the header from the block itself.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoosTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>,
        TextParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer,
        TimeZeroConsumer {

    private static final Logger log = LogManager.getLogger();

    /**
     * Property keys read in setProperties; both options default to false.
     */
    private static final String ADD_CURRENT_TIME_PROPERTY_KEY = "add_current_time";
    private static final String LAST_ANALYSIS_PROPERTY_KEY = "last_analysis";
    /**
     * Pattern yyyyMMddHHmm in the consumer's default time zone, rebuilt at the start of each parse
     * and used for the query times, the analysis time and every data line.
     */
    private FastDateFormat dateFormat = null;
    private TimeSeriesHeader[] headers = null;
    /**
     * Left at ANY_TIME, the server parse refuses to run, because tstart and tstop need real
     * bounds.
     */
    private Period period = Period.ANY_TIME;
    /**
     * Sent as anal_time only when add_current_time is set.
     */
    private long timeZero = 0L;
    private boolean addCurrentTime = false;
    private boolean lastAnalysis = false;
    /**
     * Analysis time from the last 'Analyse time' line read, with Long.MIN_VALUE meaning none, in
     * which case list headers go out without a forecast time. Being a field, it carries over into
     * later responses until another such line sets it.
     */
    private long forecastTime = Long.MIN_VALUE;

    public NoosTimeSeriesServerParser() {
    }

    @Override
    public void setTimeSeriesHeaders(final TimeSeriesHeader[] headers) {
        // Only the server parse reads these headers, and each must carry exactly one qualifier.
        this.headers = ObjectUtils.unsafe(headers);
    }

    @Override
    public void setPeriod(final Period period) {
        this.period = period;
    }

    @Override
    public void setProperties(final Properties properties) {
        // A null properties object switches both options off rather than keeping earlier values.
        if (properties == null) {
            addCurrentTime = false;
            lastAnalysis = false;
        } else {
            addCurrentTime = properties.getBool(ADD_CURRENT_TIME_PROPERTY_KEY, false);
            lastAnalysis = properties.getBool(LAST_ANALYSIS_PROPERTY_KEY, false);
        }
    }

    @Override
    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }

    @Override
    public void parse(final LineReader reader, final String fileName, final TimeSeriesContentHandler dataConsumer) throws Exception {
        dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", dataConsumer.getDefaultTimeZone(), Locale.US, dateFormat);
        // File mode passes no header list, so each header is built from the '#' lines of its own
        // block, and the index starts at 0.
        this.parse(dataConsumer, (ArrayList<TimeSeriesHeader>) null, reader, 0);
    }

    @Override
    public void parse(final URL url, final String user, final String password, final TimeSeriesContentHandler dataConsumer) throws IOException {
        if (period == Period.ANY_TIME) {
            throw new IllegalStateException("period should be specified");
        }
        dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", dataConsumer.getDefaultTimeZone(), Locale.US, dateFormat);
        // Fixed query tail holding the period bounds as yyyyMMddHHmm plus timezone=gmt; the
        // analysis time and the last_anal flag are appended only when their properties are set.
        String tSlice = "&tstart=" + dateFormat.format(this.period.getStartTime()) + "&tstop=" + dateFormat.format(this.period.getEndTime()) + "&timezone=gmt";
        String anlaysisTime = addCurrentTime ? "&anal_time=" + dateFormat.format(timeZero) : "";
        String lastAnalysisPhrase = lastAnalysis ? "&last_anal=1": "";
        // for each source create another request
        HashMap<String, ArrayList<TimeSeriesHeader>> sourceSeries = new HashMap<>();
        // First grouping puts one bucket per qualifier id, the value later sent as source; each
        // header's qualifier count is checked before it is read, so a bad header fails before any
        // request is sent.
        for (int i = 0, length = headers.length; i < length; i++) {
            checkCorrectNumberOfQualifiers(i);
            sourceSeries.computeIfAbsent(headers[i].getQualifierId(0), k -> new ArrayList<>());
            sourceSeries.get(headers[i].getQualifierId(0)).add(headers[i]);
        }
        for (String source : sourceSeries.keySet()) {
            ArrayList<TimeSeriesHeader> headerList = sourceSeries.get(source);
            // for each parameter-unit collection create another request
            HashMap<String, ArrayList<TimeSeriesHeader>> unitParameterSeries = new HashMap<>();
            for (TimeSeriesHeader header : headerList) {
                unitParameterSeries.computeIfAbsent(header.getParameterId(), k -> new ArrayList<>());
                unitParameterSeries.get(header.getParameterId()).add(header);
            }
            for (String unit : unitParameterSeries.keySet()) {
                ArrayList<TimeSeriesHeader> timeSeriesList = unitParameterSeries.get(unit);
                int chunkSize = 40;
                // Each request holds at most 40 locations: with 95 headers, i takes 0, 40 and 80,
                // covering list indexes 0-39, 40-79 and 80-94.
                for (int i = 0; i < timeSeriesList.size(); i += chunkSize) {
                    String basicUrl = url.toExternalForm() + "/get_series.php?loc=";
                    for (int j = i; j < Math.min(timeSeriesList.size(), i + chunkSize); j++) {
                        basicUrl += timeSeriesList.get(j).getLocationId();
                        // Adds ';' after every location except the last of the chunk: for the
                        // chunk at 80 with 95 headers, the bound is min(94, 119) = 94, so index 94
                        // gets no separator.
                        if (j < Math.min(timeSeriesList.size() - 1, i + chunkSize - 1)) {
                            basicUrl += ";";
                        }
                    }
                    basicUrl += "&source=" + source + "&unit=" + unit;
                    basicUrl += tSlice + anlaysisTime + lastAnalysisPhrase;
                    // Only spaces are encoded, as %20; other characters in ids are sent as they
                    // are.
                    basicUrl = TextUtils.replaceAll(basicUrl, " ", "%20");
                    URL url2 = new URL(basicUrl);
                    if (log.isDebugEnabled()) {
                        log.debug(url2.toExternalForm());
                    }
                    HttpURLConnection connection2 = (HttpURLConnection) url2.openConnection();
                    try {
                        // 10 s to connect, but up to 600 s for each read.
                        connection2.setConnectTimeout(10_000);
                        connection2.setReadTimeout(600_000);
                        log.debug("Logging in");
                        // login only sets the request method and the Authorization header, so it
                        // must run before getInputStream sends the request.
                        login(connection2, user, password);
                        log.debug("Logged in");
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(connection2.getInputStream()))) {
                            log.debug("Reading data");
                            // Passing i keeps header matching aligned with the full list: the
                            // first series of the second chunk maps to timeSeriesList index 40.
                            parse(dataConsumer, timeSeriesList, br, i);
                            log.debug("Reading done");
                        }
                    } finally {
                        // Disconnects even when reading or parsing throws.
                        connection2.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Exactly one qualifier is required because its id is the source the requests are grouped by;
     * zero or several qualifiers raise IllegalArgumentException.
     */
    private void checkCorrectNumberOfQualifiers(int i) {
        if (headers[i].getQualifierCount() == 0) {
            throw new IllegalArgumentException("Config error. Qualifier is missing in time series set for " + headers[i]);
        }
        if (headers[i].getQualifierCount() > 1) {
            throw new IllegalArgumentException("Config error. Specify only one qualifier  in time series set for " + headers[i]);
        }
    }

    /**
     * Shared reader for both paths. With timeSeriesList null, one DefaultTimeSeriesHeader is
     * filled from the header lines; otherwise series are matched to list entries in order,
     * starting at startIndex. A '#' line sets headerScanComplete, and the first data line after it
     * announces the header to the handler before its own value is applied.
     */
    private void parse(final TimeSeriesContentHandler contentHandler, final ArrayList<TimeSeriesHeader> timeSeriesList, final BufferedReader br, int startIndex) throws IOException {
        int valueCount = startIndex;
        boolean headerScanComplete = false;
        String previousLine = "";
        DefaultTimeSeriesHeader currentTimeSeriesHeader = new DefaultTimeSeriesHeader();
        String line;

        while ((line = br.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            char firstChar = line.charAt(0);
            if (firstChar == '#') {
                // Two dash lines in a row mean the service sent a series with no data, so the
                // index moves past that list slot.
                if (foundNoData(line, previousLine)) {
                    valueCount++;
                }
                if (line.contains("Analyse time")) {
                    try {
                        String analyseTime = TextUtils.rightFrom(line, ':').trim();
                        // An all-zero analysis time means none, so the following headers carry no
                        // forecast time.
                        if (analyseTime.equalsIgnoreCase("000000000000")) {
                            forecastTime = Long.MIN_VALUE;
                        } else {
                            forecastTime = dateFormat.parseToMillis(analyseTime);
                        }
                    } catch (ParseException e) {
                        forecastTime = Long.MIN_VALUE;
                        // A failed parse clears forecastTime; the warning is skipped when the line
                        // also says 'no data found'.
                        if (!line.contains("no data found") && log.isWarnEnabled()) {
                            log.warn("Can not parse time in the row '" + line + "'  using format " + dateFormat.toPattern());
                        }
                    }
                }
                previousLine = line;
                headerScanComplete = true;
                if (timeSeriesList == null) {
                    parserHeaderLine(currentTimeSeriesHeader, line);
                }
                continue;
            }
            if (headerScanComplete) {
                TimeSeriesHeader timeSeriesHeader = currentTimeSeriesHeader;
                if (timeSeriesList != null) {
                    // valueCount is the list slot of the next series in the response; empty series
                    // were already counted by the dash-line check.
                    timeSeriesHeader = timeSeriesList.get(valueCount);
                    if (forecastTime != Long.MIN_VALUE) {
                        // The forecast time is set on a new DefaultTimeSeriesHeader built from the
                        // list entry, not on the entry itself.
                        DefaultTimeSeriesHeader defaultTimeSeriesHeader = new DefaultTimeSeriesHeader(timeSeriesHeader);
                        defaultTimeSeriesHeader.setForecastTime(forecastTime);
                        timeSeriesHeader = defaultTimeSeriesHeader;
                    }
                }
                contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
                headerScanComplete = false;
                // Clearing previousLine stops a dash line from this block and one from the next
                // block from being read as an empty series.
                previousLine = "";
                valueCount++;
            }
            // A data line must split into exactly a time and a value on runs of spaces; any other
            // shape, time or number ends the parse with an IOException quoting the line.
            String[] parts = line.split(" +");
            if (parts.length != 2) {
                throw createException(line);
            }
            try {
                contentHandler.setTime(dateFormat.parseToMillis(parts[0]));
            } catch (ParseException e) {
                throw createException(line);
            }
            try {
                contentHandler.setValue(TextUtils.parseFloat(parts[1]));
            } catch (NumberFormatException e) {
                throw createException(line);
            }
            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Two consecutive dash lines without data in between mean that a time series has no data;
     * its header must be skipped.
     */
    private static boolean foundNoData(String line, String previousLine) {
        return previousLine.startsWith("#---------") && line.startsWith("#---------");
    }

    private static IOException createException(final String line) {
        return new IOException("Expected line format 'yyyyMMddHHmm 0.00' and not '" + line + "'");
    }

    /**
     * Encodes user:password with the platform default charset into a Basic Authorization header
     * for a GET request.
     */
    private static void login(final HttpURLConnection connection, final String username, final String password) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        byte[] bytes = (username + ":" + password).getBytes();
        String encoded = Base64.getEncoder().encodeToString(bytes);
        connection.setRequestProperty("Authorization", "Basic " + encoded);
    }


    /**
     * Checks run in the order Location, Unit, Source, so a line holding several of these words
     * sets only the first; the Unit value becomes the parameter id.
     */
    private void parserHeaderLine(DefaultTimeSeriesHeader defaultTimeSeriesHeader, String line) {
        if (line.contains("Location")) {
            defaultTimeSeriesHeader.setLocationId(parseId(line));
        } else if (line.contains("Unit")) {
            defaultTimeSeriesHeader.setParameterId(parseId(line));
        } else if (line.contains("Source")) {
            String id = parseId(line);
            if (id != null) {
                defaultTimeSeriesHeader.setQualifierIds(new String[]{id});
            }
        }
    }

    /**
     * Returns the trimmed text after the first colon, e.g. '# Location : X ' gives 'X'; it returns
     * null when there is no colon, the colon is the first character, or nothing follows it.
     */
    private static String parseId(final String line) {
        int pos = line.indexOf(':');
        if (pos < 1 || pos >= line.length()) {
            return null;
        }
        String s = line.substring(++pos).trim();
        return s.isEmpty() ? null : s;
    }
}
