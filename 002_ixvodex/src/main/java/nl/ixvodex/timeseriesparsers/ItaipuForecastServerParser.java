/*
 * Imports one forecast run. parse opens a session, logs in with the password, downloads the
 * forecast for the configured models and execution date, feeds the stream to
 * ItaipuForecastJsonParser, and logs out. setTimeZero, setProperties and setTimeSeriesHeaders are
 * needed before parse. The headers must be non-empty, but here they only feed a debug log, so the
 * series delivered are the ones found in the response.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ItaipuForecastServerParser implements ServerParser<TimeSeriesContentHandler>, TimeZeroConsumer, 
        TimeSeriesHeadersConsumer, BackupServerUrlConsumer, PropertiesConsumer {

    /**
     * Sent as the executionDate in yyyy-MM-dd form in GMT; for example, 0 gives 1970-01-01.
     */
    private long timeZero = 0L;
    /**
     * Both model names come from setProperties and go URL-encoded into the request.
     */
    private String hydrologicalModel = null;
    private String numericalModel = null;
    private static final Logger log = LogManager.getLogger();
    private static final String dateFormatPattern = "yyyy-MM-dd";
    private TimeSeriesHeader[] timeSeriesHeaders = null;
    private TimeSeriesContentHandler contentHandler = null;
    private static final int connectionTimeOutMillis = 10_000;
    private int readTimeoutMillis = 60_000;


    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }

    public void setBackupServerUrls(URL[] backupUrls) {
        // Backup Urls are not supported.
    }

    /**
     * The given value becomes the read timeout of the download; the connection timeout stays fixed
     * at ten seconds.
     */
    public void setConnectionTimeout(int connectionTimeoutInMillis) {
        this.readTimeoutMillis = connectionTimeoutInMillis;
    }

    @Override
    public void parse(URL serverUrl, String authentication, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        if (timeSeriesHeaders == null || timeSeriesHeaders.length == 0) {
            throw new Exception("Config.Error: no wanted time series found. Please use time series sets in the import module.");
        }
        this.contentHandler = contentHandler;
        // The session is obtained before the try, so the finally logs out only a session that
        // exists, and does so even when login or import fails. The authentication argument is not
        // used.
        final String session = ItaipuImportUtil.getSession(serverUrl.toString(), connectionTimeOutMillis);
        try {
            ItaipuImportUtil.login(serverUrl.toString(), session, password, connectionTimeOutMillis);
            importData(serverUrl, session);
        } finally {
            ItaipuImportUtil.logout(serverUrl.toString(), session, connectionTimeOutMillis);
        }
    }

    private void importData(URL baseUrl, String session) throws Exception {
        final FastDateFormat dateFormat = FastDateFormat.getInstance(dateFormatPattern, TimeZoneUtils.GMT, Locale.US, null);
        // Joined only for the debug log below.
        final String parameterIds = Arrays.stream(timeSeriesHeaders).map(TimeSeriesHeader::getParameterId).collect(Collectors.joining(", "));
        log.debug("parameters: %s", parameterIds);

        final String requestUrl = baseUrl +
                "/forecast?executionDate=" + URLEncoder.encode(dateFormat.format(timeZero), StandardCharsets.UTF_8) +
                "&hydrologicalModel=" + URLEncoder.encode(hydrologicalModel, StandardCharsets.UTF_8) +
                "&numericalModel=" + URLEncoder.encode(numericalModel, StandardCharsets.UTF_8);
        log.debug("Processing data:\n%s", requestUrl);
        // The session goes along as a cookie, and the read timeout bounds the download.
        try (InputStream inputStream = ItaipuImportUtil.getInputStream(requestUrl, session, readTimeoutMillis, connectionTimeOutMillis)) {
            log.debug("Data is downloaded");
            final ItaipuForecastJsonParser jsonParser = new ItaipuForecastJsonParser();
            jsonParser.parse(new JsonFactory(), inputStream, contentHandler);
        } catch (UnknownHostException ex) {
            throw new IOException(String.format("Unable to connect to host at URL %s: %s", requestUrl, ex.getMessage()));
        } catch (JsonParseException ex) {
            throw new IOException(String.format("Invalid json found at URL %s: %s", requestUrl, ex.getMessage()));
        } catch (IOException ex) {
            // other IO errors are logged as a warning instead of failing the import
            log.warn("Failed to import data for hydrologicalModel: %s, numericalModel: %s. Reason: %s", hydrologicalModel, numericalModel, ex.getMessage());
        }
    }

    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.timeSeriesHeaders = TimeSeriesHeader.clasz.copyOfArray(timeSeriesHeaders);
    }

    public void setProperties(Properties properties) {
        hydrologicalModel = properties.getString("hydrologicalModel");
        numericalModel = properties.getString("numericalModel");
    }
}
