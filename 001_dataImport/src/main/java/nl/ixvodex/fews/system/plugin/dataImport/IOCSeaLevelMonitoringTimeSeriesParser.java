/*
 * Imports sea-level time series from an HTTP JSON service in two passes. First a station list
 * request (query=stationlist) yields one header per distinct station code, with a point geometry
 * from its Lat/Lon and the fixed parameter slevel. Then, for each header the content handler does
 * not reject for all times, a data request (query=data&code=...) is streamed, and each object's
 * stime and slevel are applied as one value. Both requests build on the same base URL, which gets
 * a trailing "?" when it has none, so the appended "&query=..." parameters always follow a "?".
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * This class reads the json for SeaLevel Monitoring data.
 */
public class IOCSeaLevelMonitoringTimeSeriesParser implements ServerParser<TimeSeriesContentHandler> {

    private static final Logger log = Logger.getLogger(IOCSeaLevelMonitoringTimeSeriesParser.class);

    /**
     * Field name that carries the sea level in each data object; it is also the parameter id given
     * to every station header.
     */
    public static final String SEA_LEVEL_PARAMETER = "slevel";
    /**
     * Field name that carries the measurement time, read as GMT with the pattern "yyyy-MM-dd
     * HH:mm:ss".
     */
    public static final String SEA_LEVEL_MEASUREMENT_TIME = "stime";

    /**
     * Username and password are ignored; the connections are opened without any authentication.
     */
    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler)
            throws Exception {
        parseJsonStream(contentHandler, url);
    }

    private static void parseJsonStream(
            TimeSeriesContentHandler contentHandler, URL url)
            throws IOException {
        String queryUrl = url.toString();
        if (!queryUrl.contains("?")) {
            queryUrl = queryUrl + "?";
        }
        // The station pass must finish first, because each data request is made per station code
        // taken from these headers.
        final Set<DefaultTimeSeriesHeader> allHeaders = parseHeaders(contentHandler, queryUrl);
        parseValues(contentHandler, queryUrl, allHeaders);
    }

    private static Set<DefaultTimeSeriesHeader> parseHeaders(
            TimeSeriesContentHandler contentHandler, String url)
            throws IOException {
        HttpURLConnection urlConnection = getHttpURLConnection(new URL(url + "&query=stationlist"));
        return parseJsonStreamHeaders(contentHandler, urlConnection.getInputStream());
    }

    /**
     * Before anything is read, -999.9999 to -999 is registered on the handler as a missing value
     * range, so sea levels in that range count as missing in the later value pass.
     */
    protected static Set<DefaultTimeSeriesHeader> parseJsonStreamHeaders(TimeSeriesContentHandler contentHandler,
                                                                         InputStream inputStream) throws IOException {
        contentHandler.addMissingValueRange(-999.9999f, -999f);
        final Set<DefaultTimeSeriesHeader> headers = new HashSet<>();
        // Station codes already accepted; duplicates are detected by code, not by header equality.
        final Set<String> codeMap = new HashSet<>();
        final JsonFactory jsonFactory = new JsonFactory();
        try(final JsonParser jsonParser = jsonFactory.createParser(new InputStreamReader(inputStream, IOUtils.UTF8_CHARSET))) {
            // Expects a top-level array of flat station objects. The array start is passed first, so
            // the outer call consumes each object start and an empty array ends the loop.
            jsonParser.nextToken();
            while (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
                String latitude = "";
                String longitude = "";
                // Only Code, Lat and Lon are read; for a matched name the parser steps to the
                // value and takes its text, so quoted and unquoted numbers both work.
                while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                    if (TextUtils.equals("Code", jsonParser.getCurrentName())) {
                        jsonParser.nextToken();
                        header.setLocationId(jsonParser.getText());
                    }
                    if (TextUtils.equals("Lat", jsonParser.getCurrentName())) {
                        jsonParser.nextToken();
                        latitude = jsonParser.getText();
                    }
                    if (TextUtils.equals("Lon", jsonParser.getCurrentName())) {
                        jsonParser.nextToken();
                        longitude = jsonParser.getText();
                    }
                }
                // The whole object has been consumed by now, so a repeated code is dropped cleanly
                // and the first occurrence's coordinates are kept.
                if (codeMap.contains(header.getLocationId())) {
                    continue;
                }
                codeMap.add(header.getLocationId());
                header.setGeometry(determineGeometry(contentHandler, latitude, longitude));
                header.setParameterId(SEA_LEVEL_PARAMETER);
                headers.add(header);
            }
        }
        return headers;
    }

    /**
     * Lon becomes x, Lat becomes y and z is 0, in the handler's default geo datum; a non-numeric
     * coordinate throws an IOException, which ends the station pass and with it the whole import.
     */
    private static PointGeometry determineGeometry(TimeSeriesContentHandler contentHandler, String latitude, String longitude) throws IOException {
        final double x = TextUtils.tryParseDouble(longitude, Double.NaN);
        if (Double.isNaN(x)) {
            throw new IOException("Number expected for x coordinate;" + longitude);
        }
        final double y = TextUtils.tryParseDouble(latitude, Double.NaN);
        if (Double.isNaN(y)) {
            throw new IOException("Number expected for y coordinate;" + latitude);
        }
        return new PointGeometry(contentHandler.getDefaultGeoDatum().createXYZ(x, y, 0.0d));
    }

    private static void parseValues(
            TimeSeriesContentHandler contentHandler, String url, Set<DefaultTimeSeriesHeader> allStations
    ) throws IOException {
        final JsonFactory jsonFactory = new JsonFactory();
        // HashSet iteration order is unspecified, so stations are requested in no fixed order.
        for (DefaultTimeSeriesHeader header : allStations) {
            // The header has to be current before the rejection check, which asks about the
            // current header.
            contentHandler.setTimeSeriesHeader(header);
            // Stations rejected for all times are skipped without making an HTTP request.
            if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                continue;
            }
            log.info("Retrieving data from station " + header.getLocationId());
            // The code is URL-encoded so that codes containing spaces or "&" stay a single
            // parameter value.
            HttpURLConnection connection = getHttpURLConnection(new URL(
                    url + "&query=data&code=" + URLEncoder.encode(header.getLocationId(), "UTF-8")));
            InputStream inputStream = connection.getInputStream();
            parseJsonStreamValues(contentHandler, jsonFactory, inputStream);
        }

    }

    /**
     * Scans every token; the latest slevel value and stime time are held by the handler and
     * committed at each closing object.
     */
    protected static void parseJsonStreamValues(
            TimeSeriesContentHandler contentHandler,
            JsonFactory jsonFactory, InputStream inputStream
    ) throws IOException {
        try(JsonParser jsonParser = jsonFactory.createParser(new InputStreamReader(inputStream, IOUtils.UTF8_CHARSET))) {
            JsonToken token;
            while ((token = jsonParser.nextToken()) != null) {
                // Every END_OBJECT commits the fields set so far, unless the handler rejects the
                // current time.
                if (token == JsonToken.END_OBJECT) {
                    if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                        continue;
                    }
                    contentHandler.applyCurrentFields();
                    continue;
                }
                if (TextUtils.equals(SEA_LEVEL_PARAMETER, jsonParser.getCurrentName())) {
                    jsonParser.nextToken();
                    contentHandler.setValue('.', jsonParser.getText());
                }
                if (TextUtils.equals(SEA_LEVEL_MEASUREMENT_TIME, jsonParser.getCurrentName())) {
                    jsonParser.nextToken();
                    contentHandler.setTime(TimeZoneUtils.GMT, "yyyy-MM-dd HH:mm:ss", jsonParser.getText());
                }
            }
        }
    }

    /**
     * Connect and read timeouts are both 10000 ms (10 seconds); a stalled server therefore makes
     * the import fail with an IOException.
     */
    private static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        int connectionTimeout = 10000;
        connection.setConnectTimeout(connectionTimeout);
        int readTimeout = 10000;
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(true);
        return connection;
    }
}
