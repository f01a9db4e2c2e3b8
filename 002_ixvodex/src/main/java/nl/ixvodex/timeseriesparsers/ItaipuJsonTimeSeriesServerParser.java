/*
 * Imports validated observations. parse formats the period bounds, opens a session and logs in
 * once, then makes one GET request per wanted header, each carrying that header's location,
 * parameter and unit. A successful response is streamed into ItaipuRawDataJsonParser together with
 * that header. Logout runs in a finally, so the session ends even when a request throws. setPeriod
 * and setTimeSeriesHeaders must be called before parse.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads a list of time series from the ITAIPU API for validated observations.
 */
public class ItaipuJsonTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, 
        TimeSeriesHeadersConsumer, BackupServerUrlConsumer {

    private static final Logger log = LogManager.getLogger();
    /**
     * Period bounds use this pattern in GMT; a start of 0 formats to 1970-01-01T00:00:00 and is
     * sent URL-encoded as 1970-01-01T00%3A00%3A00.
     */
    public static final String periodFormatPattern = "yyyy-MM-dd'T'HH:mm:ss";
    private TimeSeriesHeader[] timeSeriesHeaders = null;
    private Period period = null;
    private static final long connectionTimeOutMillis = 10_000L;
    /**
     * The whole-request timeout for each data request, replaced through setConnectionTimeout;
     * connection setup uses the fixed ten seconds above.
     */
    private long readTimeoutMillis = 60_000L;

    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void parse(URL serverUrl, String authentication, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        // An unset or empty header list ends the import before any network call.
        if (timeSeriesHeaders == null || timeSeriesHeaders.length == 0) {
            throw new Exception("Config.Error: no wanted time series found. Please use time series sets in the import module.");
        }
        final FastDateFormat dateFormat = FastDateFormat.getInstance(periodFormatPattern, TimeZoneUtils.GMT, Locale.US, null);
        // period is used without a check, so setPeriod must have been called first.
        final String startDateTime = dateFormat.format(period.getStartTime());
        final String endDateTime = dateFormat.format(period.getEndTime());

        final String session = ItaipuImportUtil.getSession(serverUrl.toString(), connectionTimeOutMillis);

        try {
            ItaipuImportUtil.login(serverUrl.toString(), session, password, connectionTimeOutMillis);

            // Headers are requested one after another on the same session; an exception from one
            // request stops the remaining ones.
            for (TimeSeriesHeader timeSeriesHeader : timeSeriesHeaders) {
                importData(contentHandler, serverUrl, session, timeSeriesHeader, startDateTime, endDateTime, readTimeoutMillis);

            }
        } finally {
            ItaipuImportUtil.logout(serverUrl.toString(), session, connectionTimeOutMillis);
        }
    }

    /**
     * Static, so every input arrives through the arguments, and each header gets a fresh raw-data
     * parser.
     */
    private static void importData(TimeSeriesContentHandler contentHandler, URL serverUrl, String sessionId, TimeSeriesHeader wanted,
                                   String startDateTime, String endDateTime, long readTimeoutMillis) throws URISyntaxException, IOException, InterruptedException {
        final ItaipuRawDataJsonParser parser = new ItaipuRawDataJsonParser();
        final HttpClient httpClient =
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofMillis(connectionTimeOutMillis))
                        .build();

        final String requestUrl = serverUrl +
                "/observedValidatedData?stationCode=" + URLEncoder.encode(wanted.getLocationId(), StandardCharsets.UTF_8) +
                "&parameterName=" + URLEncoder.encode(wanted.getParameterId(), StandardCharsets.UTF_8) +
                "&unitOfMeasurement=" + URLEncoder.encode(wanted.getUnit(), StandardCharsets.UTF_8) +
                "&initialDateTime=" + URLEncoder.encode(startDateTime, StandardCharsets.UTF_8) + "&finalDateTime=" + URLEncoder.encode(endDateTime, StandardCharsets.UTF_8);
        log.debug("Processing data:\n%s", requestUrl);
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(requestUrl))
                .timeout(Duration.ofMillis(readTimeoutMillis))
                .header ("Cookie", "sessionID=" + sessionId)
                .GET()
                .build();
        HttpResponse<InputStream> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());

        // Only 200 is parsed; 404 means no data and is logged at info level. Any other code of 300
        // or more has its body read and logged as a warning. Remaining codes, such as 204, are
        // ignored. None of these paths throws, so parse moves on to the next header.
        if (response.statusCode() == 200) {
            parser.parse(new JsonFactory(), response.body(), contentHandler, wanted);
        } else if (response.statusCode() == 404) {
            log.info("No data found for url %s", requestUrl);
        } else if (response.statusCode() >= 300) {
            final String responseBody = IOUtils.readAll(new BufferedReader(new InputStreamReader(response.body())));
            log.warn("Error while getting data. Status: %s and message:\n%s", response.statusCode(), responseBody);
        }
    }

    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.timeSeriesHeaders = TimeSeriesHeader.clasz.copyOfArray(timeSeriesHeaders);
    }

    public void setBackupServerUrls(URL[] backupUrls) {
        // Backup URLs are not supported.
    }

    /**
     * The int is widened to long and sets only the read timeout.
     */
    public void setConnectionTimeout(int timeoutInMillis) {
        this.readTimeoutMillis = timeoutInMillis;
    }
}
