/*
 * Fetches time series over HTTP as JSON, one request per configured header, for a requested
 * period. setTimeSeriesHeaders and setPeriod must be called before parse. parse builds a query for
 * each location and parameter pair, opens a GET connection and streams the response through
 * parseEvents, which passes each timestamp and max pair to the content handler under that header's
 * alias index.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class DdscTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer,
    PeriodConsumer {

    public static final String RESULTS = "results";
    public static final String DATETIME = "timestamp";
    public static final String VALUE = "max";
    public static final int MISSING_VALUE = -999;
    private static final Logger log = Logger.getLogger(DdscTimeSeriesServerParser.class);
    public static final String EVENTS = "events";

    /**
     * Passed back into getInstance on every parse so an existing formatter can be reused when the
     * settings match.
     */
    private FastDateFormat dateFormat = null;
    private TimeSeriesHeader[] headers = null;
    private Period period = null;

    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        headers = timeSeriesHeaders;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }


    public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws IOException {
        // A bounded period is required because its start and end go into the query.
        if (period == Period.ANY_TIME) throw new IllegalArgumentException("contentHandler.getWantedPeriod() == Period.ANY_TIME");
        dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", contentHandler.getDefaultTimeZone(), Locale.US, dateFormat);

        final Date startDate = period.getStartDate();
        final Date endDate = period.getEndDate();

        // Both bounds are written in the handler's default time zone with a literal Z suffix.
        final String periodQuery = "?start=" + dateFormat.format(startDate) + "&end=" + dateFormat.format(endDate);

        for (int i = 0; i < headers.length; i++) {
            final TimeSeriesHeader header = headers[i];
            try {
                final DefaultTimeSeriesHeader defaultTimeSeriesHeader = new DefaultTimeSeriesHeader();
                defaultTimeSeriesHeader.setLocationId(header.getLocationId());
                defaultTimeSeriesHeader.setParameterId(header.getParameterId());
                // Marks -999 as missing for each series, matching the sentinel used while reading
                // events.
                contentHandler.addMissingValue(MISSING_VALUE);
                // Header i is stored under alias i and selected, so every value read for this
                // request goes to this series.
                contentHandler.createTimeSeriesHeaderAlias(i, defaultTimeSeriesHeader);
                contentHandler.setTimeSeriesHeader(i);

                // The name parameter is the URL-encoded location and parameter joined by a comma,
                // followed by format=json.
                URL timeSeriesUrl = new URL(url.toExternalForm() + periodQuery + "&name=" + URLEncoder.encode(header.getLocationId(), "utf-8") + ',' + URLEncoder.encode(header.getParameterId(), "utf-8")+"&"+"format=json");
                log.debug("timeseries url: " + timeSeriesUrl);

                try (InputStream timeSeriesInputStream = openHttpInputStream(timeSeriesUrl.toExternalForm(), username, password)) {
                    if (timeSeriesInputStream != null) {
                        parseEvents(contentHandler, timeSeriesInputStream);
                    }
                }

            } catch (final ConnectException e) {
                log.warn("Can not connect to " + url + ' ' + e.getMessage(), e);
                // A connection failure stops the whole loop, so no later headers are fetched;
                // other failures only skip the current header.
                return;
            } catch (final Exception e) {
                log.warn("Can not parse data for " + header + ' ' + e.getMessage(), e);
            }
        }
    }

    private static InputStream openHttpInputStream(final String restUrl, String username, String password) throws Exception {
        final URL url = new URL(restUrl);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Reads time out after 15 seconds; the user name and password are sent as plain request
        // headers, not as HTTP authentication.
        connection.setReadTimeout(15 * 1000);
        connection.setRequestProperty("username",username);
        connection.setRequestProperty("password",password);
        connection.connect();
        return connection.getInputStream();
    }

    /**
     * Scans fields until an END_OBJECT token or the end of the input and acts only on the
     * "results" field.
     */
    static void parseEvents(final TimeSeriesContentHandler contentHandler, final InputStream inputStream) throws IOException {
        if (inputStream != null) {
            try (JsonParser jsonParser = new JsonFactory().createParser(inputStream)) {
                while (jsonParser.nextToken() != JsonToken.END_OBJECT && jsonParser.hasCurrentToken()) {
                    String fieldName = jsonParser.getCurrentName();
                    // Only the results field is read; its array holds one or more objects that may
                    // carry an events array.
                    if (RESULTS.equals(fieldName)) {
                        writeTimeSeriesEvent(contentHandler, jsonParser);
                    }
                }
            }
        }
    }

    private static void writeTimeSeriesEvent(final TimeSeriesContentHandler contentHandler, final JsonParser jsonParser) throws IOException {
        // Runs until the END_ARRAY that closes results, passing each events array on.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            if (EVENTS.equals(jsonParser.getCurrentName())) {
                processJsonEvents(contentHandler, jsonParser);
            }
        }
    }

    private static void processJsonEvents(final TimeSeriesContentHandler contentHandler, final JsonParser jsonParser) throws IOException {
        // -999 also marks "no value yet", so an event whose max is exactly -999 is never written.
        float value = MISSING_VALUE;
        String date = null;

        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            final String fieldName = jsonParser.getCurrentName();
            if (VALUE.equals(fieldName)) {
                jsonParser.nextToken();
                value = jsonParser.getFloatValue();
            } else if (DATETIME.equals(fieldName)) {
                jsonParser.nextToken();
                date = jsonParser.getText();
            }
            // Either field may come first; an event is sent once both are known, then both are
            // reset for the next one.
            if (date != null && value != MISSING_VALUE) {
                // The timestamp text is read as a whole number of milliseconds.
                contentHandler.setTime(Long.parseLong(date));
                contentHandler.setValue(value);
                contentHandler.applyCurrentFields();
                value = MISSING_VALUE;
                date = null;
            }
        }
    }
}
