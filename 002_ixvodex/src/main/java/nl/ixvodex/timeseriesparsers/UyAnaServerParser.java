/*
 * Sends one HTTP GET per distinct location ID in the configured headers and passes each response
 * to a UyAnaXmlParser bound to that location. setTimeSeriesHeaders and setPeriod must be called
 * before parse, since getURLList streams the headers and parse formats the period bounds into the
 * query. Each request URL is the given base URL followed by the location ID and the dataInicio and
 * dataFim dates. A failing request is logged and the loop moves on to the next location.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UyAnaServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer {

    private static final Logger log = LogManager.getLogger();

    private TimeSeriesHeader[] headers;
    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    /**
     * Dates go into the query as dd/MM/yy; parse resets the zone to the handler's default before
     * formatting.
     */
    private final FastDateFormat urlDateFormat = FastDateFormat.getInstance("dd/MM/yy", TimeZoneUtils.GMT, Locale.US, null);
    private String startTime;
    private String endTime;
    private Period period;
    private File writeMessagesToDirectory = null;
    private String debugFolderDatePattern = null;
    private static final int connectionTimeout = 10000;
    private static final int readTimeout = 10000;

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.headers = ObjectUtils.unsafe(timeSeriesHeaders);
    }
    @Override
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {

        if (log.isDebugEnabled()) log.debug("O&M parsing started on url " + url);

        // This local shadows the startTime field and only measures elapsed time for the final
        // debug log.
        final long startTime = System.currentTimeMillis();
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        urlDateFormat.setTimeZone(timeSeriesContentHandler.getDefaultTimeZone());
        // getURLList reads these two fields, so they are formatted before the request loop builds
        // any URL.
        this.startTime = urlDateFormat.format(period.getStartDate());
        this.endTime = urlDateFormat.format(period.getEndDate());
        this.writeMessagesToDirectory = DebugUtils.getTimeStampSubFolder(this.writeMessagesToDirectory, debugFolderDatePattern, System.currentTimeMillis(), timeSeriesContentHandler.getDefaultTimeZone());

        for (String requestURL : getURLList(url.toString())) {

            try {
                // When a debug directory is set, each request URL is saved before sending, and
                // getResponseStream also keeps a copy of the raw response there.
                if (writeMessagesToDirectory != null) {
                    writeMessagesToFile(requestURL);
                }

                log.debug("Sending request to {}", requestURL);
                final HttpURLConnection connection = ServerParserUtil.getHttpURLConnection(ServerParserUtil.RequestMethod.GET, getConnectionInformation(requestURL));

                // try-with-resources closes the stream and the finally block disconnects, even
                // when parsing the response throws.
                try (final InputStream responseStream = getResponseStream(connection)) {
                    handleResponse(responseStream, requestURL);

                } finally {
                    connection.disconnect();
                }
            } catch (Exception ex) {
                // Any failure, including a non-200 status, only logs a warning; nothing is
                // rethrown, so later locations are still fetched.
                log.warn("Error importing timeseries from UyAna import :" + requestURL + ": " + ex.getMessage());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Swe2 parsing on url " + url + " succeeded in " + (System.currentTimeMillis() - startTime) + " milliseconds");
        }
    }

    private ConnectionInformation getConnectionInformation (String urlString){
        // Builds a GET request with fixed connect and read timeouts and input enabled.
        return ConnectionInformation.builder().urlString(urlString).
            connectionTimeOut(connectionTimeout).readTimeOut(readTimeout)
            .doInput(true).build();
    }

    /**
     * Writes the message to file.
     *
     * @param request The request
     */
    private void writeMessagesToFile(String request) {
        File outputFile = new File(writeMessagesToDirectory, System.currentTimeMillis() + " UyAnaRequest.xml");
        try {
            FileUtils.writeText(outputFile, request);
        } catch (IOException ex) {
            log.warn("Failed writing {} to file {} !", "UyAnaRequest", outputFile.getAbsolutePath());
        }
    }

    private void handleResponse(InputStream responseStream, String requestURL) throws IOException {
        String startInd = "codEstacao=";
        // The location ID is taken back out of the request URL as the text between "codEstacao="
        // and "&dataInicio". This needs the base URL to end in "codEstacao=", so that base plus
        // ID, for example "X1", yields "X1".
        String endInd = "&dataInicio";
        IOUtils.parse(responseStream, "waterml2_response",
            new UyAnaXmlParser(requestURL.substring(requestURL.indexOf(startInd) + startInd.length(), requestURL.indexOf(endInd))),
            timeSeriesContentHandler);
    }

    private InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        final int statusCode = conn.getResponseCode();
        // A non-200 status throws an IOException that includes the response body in its message.
        if (statusCode != 200)
            throw new IOException(String.format("URL %s: Invalid response code %d: %s.", conn.getURL().toString(), statusCode, new String(IOUtils.readBytes(conn.getInputStream()))));

        String enc = conn.getHeaderField("Content-Encoding");
        InputStream is = conn.getInputStream();
        if (writeMessagesToDirectory != null)
            is = DebugUtils.getDebugInputStream(is, new File(writeMessagesToDirectory, System.currentTimeMillis() + "_WaterMlResponse.xml"));

        // Only an exact "gzip" Content-Encoding is decompressed; a missing header gives null and
        // leaves the stream unchanged.
        if (Objects.equals(enc, "gzip"))
            is = new GZIPInputStream(is);
        return is;
    }

    private List<String> getURLList(String url) {
        // distinct() yields one URL per location, even when several headers share that location.
        return Arrays.stream(headers)
        .map(TimeSeriesHeader::getLocationId)
        .distinct()
        .map(locationId -> url + locationId +"&dataInicio="+startTime+"&dataFim="+endTime)
        .collect(Collectors.toList());
    }
}
