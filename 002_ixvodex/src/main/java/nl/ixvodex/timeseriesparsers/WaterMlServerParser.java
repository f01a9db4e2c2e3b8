/*
 * Imports time series from a WaterML 2 server over HTTP for the headers and period set on it. The
 * headers are grouped by parameter id and qualifiers, and also by location unless
 * RequestMultipleLocations is set. Each group becomes one GET query string, built either from a
 * configured template or as an OGC GetObservation request. The response passes through a status
 * check, an optional debug copy and gzip decoding, and is then handed to a WaterMlTimeSeriesParser
 * with the group's headers as overruling headers. setTimeSeriesHeaders and setPeriod must be
 * called before parse, and a failing group is logged and skipped so that the other groups still
 * run.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.MultiHashMap;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.DebugUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.auth.AuthProvider;
import nl.ixvodex.util.io.auth.AuthProviderConsumer;
import nl.ixvodex.util.io.auth.BasicAuthProvider;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Given a Period t1 - t2 and a list of locations and parameters to retrieve, this class sends a request to the
 * server URL for each group of headers to retrieve the data.
 */

public class WaterMlServerParser implements ServerParser<TimeSeriesContentHandler>,
        TimeSeriesHeadersConsumer, PeriodConsumer, PropertiesConsumer, AuthProviderConsumer {

    /**
     * When true, the location drops out of HashMapKey equality and hashing, so headers that share
     * a parameter and qualifiers go into one request with comma-joined location ids.
     */
    private boolean multipleLocations = false;
    /**
     * When set, this is passed to each response parser as its "dateFormat" property.
     */
    private String responseFormatPattern = null;
    /**
     * Taken from the setter, or created in parse from the user and password when none is set; its
     * key and value are sent as a request header.
     */
    private AuthProvider authProvider = null;

    @Override
    public void setAuthTokenProvider(AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    /**
     * The property keys that setProperties reads are the toString names of these constants;
     * proxyUrl and proxyPort are read under plain string keys instead.
     */
    public static enum ParserProperties {
        requestTemplate,
        RequestsOutputDirectory,
        ReadTimeoutMillis,
        ConnectionTimeoutMillis,
        RequestMultipleLocations,
        requestDateFormat,
        responseDateFormat,
        DebugFolderDatePattern;
    }

    private static final Logger log = LogManager.getLogger();
    private TimeSeriesContentHandler timeSeriesContentHandler = null;
    /**
     * Defaults to yyyy-MM-dd in GMT, set in the constructor, and is replaced when the
     * requestDateFormat property is present.
     */
    private FastDateFormat requestDateTimeFormat;
    private Period period = null;
    private TimeSeriesHeader[] headers = null;
    private String requestTemplate = null;
    /**
     * When non-null, request URLs and responses are copied into this directory; parse replaces it
     * with a timestamped subfolder.
     */
    private File writeMessagesToDirectory = null;
    private String debugFolderDatePattern = null;
    /**
     * Both timeouts are in milliseconds and are applied to every connection.
     */
    private int connectionTimeout = 10000;
    private int readTimeout = 10000;
    private String proxyUrl = null;
    private int proxyPort = 8080;

    public WaterMlServerParser() {
        requestDateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);
    }

    public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
        this.headers = headers;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    /**
     * Any status other than 200 reads the error body into the message and throws an IOException,
     * which parse catches and logs before moving on to the next group. Gzip decoding is layered
     * over whichever stream was chosen, whether the debug stream or the plain one.
     */
    private InputStream getResponseStream(HttpURLConnection httpUrlConnection) throws IOException {
        String responseErrorMsg = "";

        int responseCode = httpUrlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            byte[] errorBytes = IOUtils.readBytes(httpUrlConnection.getErrorStream());
            responseErrorMsg = String.format("URL %s: Invalid response code %d: %s.",
                    httpUrlConnection.getURL().toString(), responseCode, new String(errorBytes));
            throw new IOException(responseErrorMsg);
        }

        InputStream inputStream;
        String contentEncoding = httpUrlConnection.getHeaderField("Content-Encoding");

        if (writeMessagesToDirectory != null) {
            inputStream = DebugUtils.getDebugInputStream(httpUrlConnection, new File(writeMessagesToDirectory, System.currentTimeMillis() + "_WaterMlResponse.xml"));
        } else {
            inputStream = httpUrlConnection.getInputStream();
        }

        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            inputStream = new GZIPInputStream(inputStream);
        }

        return inputStream;
    }


    @Override
    public void parse(URL url, String user, String password, TimeSeriesContentHandler contentHandler) throws Exception {
        if (log.isDebugEnabled())
            log.debug("O&M parsing started on url " + url);
        long t0 = System.currentTimeMillis();

        // An auth provider that was already set takes precedence over the user and password.
        if (user != null && authProvider == null) {
            authProvider = new BasicAuthProvider(user, password);
        }

        timeSeriesContentHandler = contentHandler;

        // headers must have been set before this call; an empty array aborts the whole import.
        if (headers.length <= 0) {
            throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");
        }

        if (period == null) {
            throw new Exception("No period defined for import!");
        }

        // Called on every parse, so the field becomes a subfolder named from
        // debugFolderDatePattern and the current time in the handler's default time zone.
        writeMessagesToDirectory = DebugUtils.getTimeStampSubFolder(writeMessagesToDirectory, debugFolderDatePattern,
                System.currentTimeMillis(), contentHandler.getDefaultTimeZone());

        MultiHashMap<HashMapKey, TimeSeriesHeader> requestedHeadersMap = groupHeaders(headers);
        for (HashMapKey hashMapKey : requestedHeadersMap.keySet()) {
            Collection<TimeSeriesHeader> headerCollection = requestedHeadersMap.values(hashMapKey);
            // Shadows the field and holds only the headers of the current group.
            TimeSeriesHeader[] headers = headerCollection.toArray(new TimeSeriesHeader[headerCollection.size()]);

            String requestUrl;
            String request;
            // A failure while building the request skips only this group.
            try {
                request = createRequest(hashMapKey, headers);
                requestUrl = url.toString() + "?" + request;
                if (writeMessagesToDirectory != null) writeMessagesToFile(requestUrl, "WaterMlRequest");
            } catch (Exception e) {
                log.error("Error creating request URL: %s", e);
                continue;
            }

            HttpURLConnection httpUrlConnection;
            try {
                httpUrlConnection = getHttpURLConnection(new URL(requestUrl));
            } catch (Exception e) {
                log.error("Error opening connection to request URL %s: %s", requestUrl, e);
                continue;
            }

            // The stream is closed by try-with-resources and the connection is always
            // disconnected. A parse error is only warned about, so later groups still run.
            try (InputStream inputStream = getResponseStream(httpUrlConnection)) {
                handleResponse(inputStream, headers);
            } catch (Exception e) {
                log.warn("Error importing timeseries from WaterMl2 : operation " + hashMapKey.header.getParameterId() + " and location(s) " + getLocationString(headers) + ": " + e.getMessage());
            } finally {
                httpUrlConnection.disconnect();
            }
        }

        if (log.isDebugEnabled())
            log.debug("Swe2 parsing on url " + url + "succeeded in " + (System.currentTimeMillis() - t0) + " milliseconds");
    }

    /**
     * The file name is the current milliseconds plus the hint plus ".xml"; a write failure is only
     * logged.
     */
    private void writeMessagesToFile(String request, String hint) {
        File file = new File(writeMessagesToDirectory, System.currentTimeMillis() + hint + ".xml");
        try {
            FileUtils.writeText(file, request);
        } catch (IOException e) {
            log.warn("Failed writing %s to file %s !", hint, file);
        }
    }

    /**
     * A fresh parser is used for each response, and the group's headers overrule the header data
     * that comes with it.
     */
    private void handleResponse(InputStream inputStream, TimeSeriesHeader[] headers) throws IOException {
        WaterMlTimeSeriesParser parser = new WaterMlTimeSeriesParser();
        if (responseFormatPattern != null) {
            Properties.Builder builder = new Properties.Builder();
            builder.addString("dateFormat", responseFormatPattern);
            parser.setProperties(builder.build());
        }
        parser.setOverrulingHeader(headers);
        IOUtils.parse(inputStream, "waterml2_response", parser, timeSeriesContentHandler);
    }

    private String createRequest(HashMapKey hashMapKey, TimeSeriesHeader[] headers) throws Exception {
        // The template is used whenever the requestTemplate property is set; otherwise OGC
        // key-value parameters are built.
        if (requestTemplate == null) return createOGCRequest(hashMapKey, headers);
        else return createRequestFromTemplate(hashMapKey, headers);
    }

    private String createRequestFromTemplate(HashMapKey hashMapKey, TimeSeriesHeader[] headers) throws UnsupportedEncodingException {
        StringBuilder locationString = getLocationString(headers);
        String request = requestTemplate
                .replace("@locationid@", URLEncoder.encode(locationString.toString(), "UTF-8"))
                .replace("@parameterid@", URLEncoder.encode(hashMapKey.header.getParameterId(), "UTF-8"))
                .replace("@starttime@", URLEncoder.encode(requestDateTimeFormat.format(period.getStartDate()), "UTF-8"))
                .replace("@endtime@", URLEncoder.encode(requestDateTimeFormat.format(period.getEndDate()), "UTF-8"));
        // @qualifier0@, @qualifier1@ and so on are filled in for each qualifier of the group's
        // first header.
        for (int i = 0; i < hashMapKey.header.getQualifierCount(); i++) {
            request = request.replace("@qualifier" + i + "@",
                    URLEncoder.encode(hashMapKey.header.getQualifierId(i), "UTF-8"));
        }
        return request;
    }

    /**
     * Joins the location ids with commas and no trailing comma, so A, B, C gives "A,B,C"; an empty
     * array gives an empty builder.
     */
    private StringBuilder getLocationString(TimeSeriesHeader[] headers) {
        StringBuilder locationString = new StringBuilder();
        for (int i = 0; i < headers.length; i++) {
            locationString.append(headers[i].getLocationId());
            if (i == headers.length - 1)
                break;
            locationString.append(',');
        }
        return locationString;
    }

    /**
     * The parameters are emitted in the order featureId, observedProperty, beginPosition and
     * endPosition, then optional procedure and offering. All values are URL-encoded, and dates use
     * requestDateTimeFormat.
     */
    private String createOGCRequest(HashMapKey hashMapKey, TimeSeriesHeader[] headers) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        sb.append("request=GetObservation");

        //multiple locations separated by comma
        StringBuilder locationString = getLocationString(headers);
        sb.append("&");
        sb.append("featureId=");
        sb.append(URLEncoder.encode(locationString.toString(), "UTF-8"));

        sb.append("&");
        sb.append("observedProperty=");
        sb.append(URLEncoder.encode(hashMapKey.header.getParameterId(), "UTF-8"));

        sb.append("&");
        sb.append("beginPosition=");
        sb.append(URLEncoder.encode(requestDateTimeFormat.format(period.getStartDate()), "UTF-8"));

        sb.append("&");
        sb.append("endPosition=");
        sb.append(URLEncoder.encode(requestDateTimeFormat.format(period.getEndDate()), "UTF-8"));


        //The first qualifier is used as procedure, the second as offering
        if (hashMapKey.header.getQualifierCount() > 0) {
            String qualifier = hashMapKey.header.getQualifierId(0);
            // A qualifier equal to "unknown" adds no parameter, so the server is not filtered by
            // it.
            if (!qualifier.equals("unknown")) {
                sb.append("&");
                sb.append("procedure=");
                sb.append(URLEncoder.encode(qualifier, "UTF-8"));
            }
        }
        if (hashMapKey.header.getQualifierCount() > 1) {
            String qualifier = hashMapKey.header.getQualifierId(1);
            if (!qualifier.equals("unknown")) {
                sb.append("&");
                sb.append("offering=");
                sb.append(URLEncoder.encode(qualifier, "UTF-8"));
            }
        }


        return sb.toString();
    }

    /**
     * The output directory is created if it is missing, and an IllegalArgumentException is thrown
     * if creation fails. ConnectionTimeoutMillis is applied only when present, while
     * ReadTimeoutMillis falls back to 10000 on every call.
     */
    public void setProperties(Properties parserProperties) {
        requestTemplate = parserProperties.getString(ParserProperties.requestTemplate.toString(), null);

        String outputDirectory = parserProperties.getString(ParserProperties.RequestsOutputDirectory.toString(), null);
        if (outputDirectory != null) {
            File dir = new File(outputDirectory);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IllegalArgumentException("Can not create WriterMessagesToDirectory " + outputDirectory);
                }
            }
            writeMessagesToDirectory = dir;
        }

        debugFolderDatePattern = parserProperties.getString(ParserProperties.DebugFolderDatePattern.toString(), null);

        readTimeout = parserProperties.getInt(ParserProperties.ReadTimeoutMillis.toString(), 10000);
        int connTimeout = parserProperties.getInt(ParserProperties.ConnectionTimeoutMillis.toString(), -1);
        if (connTimeout != -1) this.connectionTimeout = connTimeout;

        String dateFormat = parserProperties.getString(ParserProperties.requestDateFormat.toString(),null);
        if(dateFormat != null)
            requestDateTimeFormat = FastDateFormat.getInstance(dateFormat,TimeZoneUtils.GMT, Locale.US, null);

        responseFormatPattern = parserProperties.getString(ParserProperties.responseDateFormat.toString(),null);

        multipleLocations = parserProperties.getBool(ParserProperties.RequestMultipleLocations.toString(), false);

        proxyUrl = parserProperties.getString("proxyUrl", null);
        proxyPort = parserProperties.getInt("proxyPort", 8080);
        if(log.isDebugEnabled()) {
            if(proxyUrl != null)
                log.debug("Use proxy for WaterML " + proxyUrl + ":" + proxyPort);
        }
    }

    /**
     * openConnection does not contact the server yet; the request is sent when getResponseCode is
     * called in getResponseStream.
     */
    private HttpURLConnection getHttpURLConnection(URL url) throws Exception {

        HttpURLConnection httpUrlConnection;
        if (proxyUrl == null) {
            httpUrlConnection = (HttpURLConnection) url.openConnection();
        } else {
            Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyUrl, proxyPort));
            httpUrlConnection = (HttpURLConnection) url.openConnection(httpProxy);
        }

        if (authProvider != null) {
            httpUrlConnection.setRequestProperty(authProvider.getAuthorizationKey(), authProvider.getAuthorizationValue());
        }
        httpUrlConnection.setConnectTimeout(connectionTimeout);
        httpUrlConnection.setReadTimeout(readTimeout);
        httpUrlConnection.setDoOutput(false);
        httpUrlConnection.setDoInput(true);
        return httpUrlConnection;
    }

    // Grouping can be done in two ways, by station or by region.
    // Either we allow multiple locations in a single request or each request has one station,
    // depending on the RequestMultipleLocations property.
    private MultiHashMap<HashMapKey, TimeSeriesHeader> groupHeaders(TimeSeriesHeader[] latestHeaders) {
        // Headers whose keys are equal share one entry, so each key becomes one request.
        MultiHashMap<HashMapKey, TimeSeriesHeader> hashMap = new MultiHashMap<HashMapKey, TimeSeriesHeader>(latestHeaders.length);
        for (TimeSeriesHeader header : latestHeaders)
            hashMap.add(new HashMapKey(header), header);
        return hashMap;
    }


    /**
     * Being an inner class, it reads the enclosing multipleLocations at each equals and hashCode
     * call. Equality requires the same parameter id and the same qualifiers in the same order.
     */
    private class HashMapKey {
        final TimeSeriesHeader header;
        /**
         * Zero means not yet computed; a real hash of 0 is simply recomputed each time, which
         * still gives the right value.
         */
        private int cachedHashCode = 0;

        private HashMapKey(TimeSeriesHeader header) {
            this.header = header;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HashMapKey that = (HashMapKey) o;

            if (!header.getParameterId().equals(that.header.getParameterId())) return false;

            //Note: if one of the qualifiers is equal to 'unknown' then it will generate
            //a new request instead of using one of the others of the latest headers
            if (header.getQualifierCount() != that.header.getQualifierCount()) return false;
            for (int i = 0; i < header.getQualifierCount(); i++) {
                if (!header.getQualifierId(i).equals(that.header.getQualifierId(i))) return false;
            }
            //Note: the location only takes part in the key when multiple locations per request are not allowed
            return multipleLocations ? true : header.getLocationId().equals(that.header.getLocationId());
        }

        @Override
        public int hashCode() {
            if (cachedHashCode != 0) return cachedHashCode;
            int result = header.getParameterId().hashCode();
            for (int i = 0; i < header.getQualifierCount(); i++) {
                result = 31 * result + header.getQualifierId(i).hashCode();
            }

            // This mirrors equals, so equal keys always get equal hashes.
            if (!multipleLocations) result = 31 * result + header.getLocationId().hashCode();

            cachedHashCode = result;
            return result;
        }
    }
}
