/*
 * Reads a JSON array of result objects and streams each object's measurements into a time-series
 * content handler. parse walks the array and hands each object to parseResult, which takes a
 * location id and a timestamp from the object's leading fields and then treats every following
 * field name as a parameter of that location. The pump_count field is not written itself; it only
 * decides whether parsePumpData reads the pump values of the nested object that follows it.
 * parseResult and parsePumpData depend on tokens being consumed in a fixed order, so each leaves
 * the parser on the token the next step expects.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BMAImportJsonParser {

    /**
     * Has no zone part, so each timestamp is read in the handler's default time zone.
     */
    private static final String datePattern = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Set at the start of each parse call and read by every helper during that call.
     */
    private TimeSeriesContentHandler contentHandler = null;
    /**
     * When true, headers are cached in headerMap and reused across objects and across parse calls
     * on the same instance.
     */
    private final boolean storeTimeSeriesHeaders;
    private final Map<String, DefaultTimeSeriesHeader> headerMap = new HashMap<>(); // reuses headers per location and parameter
    private static final Logger log = LogManager.getLogger();

    BMAImportJsonParser(boolean storeTimeSeriesHeaders) {
        this.storeTimeSeriesHeaders = storeTimeSeriesHeaders;
    }

    public void parse(JsonFactory jsonFactory, InputStream inputStream, TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        // The stream is decoded as UTF-8 whatever encoding the JsonFactory would otherwise detect.
        try (JsonParser parser = jsonFactory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            parser.nextToken(); // start array
            while (parser.nextToken() != null) { // start objects with all data
                // parseResult ends by moving past the object's closing brace, so if the next
                // element is another object this loop handles it without the outer nextToken.
                while (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                    parseResult(parser);
                }
            }
        }
    }

    /**
     * Reads one result object, starting on its START_OBJECT and ending one token past its
     * END_OBJECT.
     */
    private void parseResult(JsonParser parser) throws IOException {
        parser.nextToken();
        // An optional leading id field is skipped by moving past its name and its value to the
        // next field name.
        if (parser.currentName().equals("id")) {
            parser.nextToken();
            parser.nextToken();
        }
        // Moves onto the location field's value; the field name itself is ignored, only its
        // position counts.
        parser.nextToken();
        final String locationId = parser.getText();
        // The first step passes the time field's name and the second lands on its value.
        parser.nextToken();
        parser.nextToken();
        final String stringTime = parser.getText();
        contentHandler.setTime(contentHandler.getDefaultTimeZone(), datePattern, stringTime);
        parser.nextToken();

        // Jackson reports no name on the closing brace of an object inside the top-level array,
        // which ends this loop.
        while (parser.getCurrentName() != null) {
            final String currentName = parser.getCurrentName();
            final DefaultTimeSeriesHeader defaultTimeSeriesHeader = getDefaultTimeSeriesHeader(locationId, currentName);
            if (!"pump_count".equals(currentName)) {
                contentHandler.setTimeSeriesHeader(defaultTimeSeriesHeader);
            }
            parser.nextToken();
            // Unlike pump values, a NaN from a null or unparsable field is still written for
            // ordinary parameters.
            final float value = parseValue(parser.getValueAsString());

            if (!"pump_count".equals(currentName)) {
                contentHandler.setValue(value);
            }

            // The pump_count value only controls whether pump values are read: 0 skips them, while
            // a null count (NaN) is not 0 and still lets them be read.
            if ("pump_count".equals(currentName)) {
                parsePumpData(parser, locationId, value);
            }
            // Values are applied only when the handler has rejected the current header neither for
            // all times nor for the current time.
            if (!"pump_count".equals(currentName) && !(contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() || contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())) {
                contentHandler.applyCurrentFields();
            }
            // Moves to the next field name, or to the closing brace that ends the loop.
            parser.nextToken();
        }
        parser.nextToken(); // End Object
    }

    /**
     * Reads the nested object that follows pump_count and writes each of its fields as a parameter
     * of the same location.
     */
    private void parsePumpData(JsonParser parser, String locationId, float value) throws IOException {
        // The three steps pass the nested field's name and its START_OBJECT and land on its first
        // inner field name, or on END_OBJECT if it is empty.
        parser.nextToken(); // Start Object || End Object
        parser.nextToken();
        parser.nextToken();

        if (noPumpDataAvailable(value)) {
            skipObject(parser);
            return;
        }
        while (parser.getCurrentToken() != JsonToken.END_OBJECT) {
            final String currentName = parser.getCurrentName();
            DefaultTimeSeriesHeader pumpHeader = getDefaultTimeSeriesHeader(locationId, currentName);
            parser.nextToken();
            final float pumpValue = parseValue(parser.getValueAsString());

            // NaN pump values are skipped entirely: no header, no value and no apply.
            if (!Float.isNaN(pumpValue)) {
                contentHandler.setTimeSeriesHeader(pumpHeader);
            }
            if (!Float.isNaN(pumpValue)) {
                contentHandler.setValue(pumpValue);
            }
            if (!Float.isNaN(pumpValue) && !(contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() || contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())) {
                contentHandler.applyCurrentFields();
            }
            parser.nextToken();
        }
    }

    /**
     * Advances to the first END_OBJECT reached, leaving the caller's next nextToken to move past
     * it.
     */
    private static void skipObject(JsonParser parser) throws IOException {
        while (parser.currentToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
        }
    }

    private static boolean noPumpDataAvailable(float value) {
        return value == 0F;
    }

    /**
     * With caching on, the key is the two ids joined without a separator: location "A1" and
     * parameter "flow" give "A1flow". With caching off, every call builds a new header.
     */
    private DefaultTimeSeriesHeader getDefaultTimeSeriesHeader(String locationId, String parameterId) {
        DefaultTimeSeriesHeader defaultTimeSeriesHeader = null;
        if (storeTimeSeriesHeaders) {
            defaultTimeSeriesHeader = headerMap.get(locationId + parameterId);
        }
        if (defaultTimeSeriesHeader == null) {
            defaultTimeSeriesHeader = new DefaultTimeSeriesHeader();
            defaultTimeSeriesHeader.setLocationId(locationId);
            defaultTimeSeriesHeader.setParameterId(parameterId);
            if (storeTimeSeriesHeaders) {
                headerMap.put(locationId + parameterId, defaultTimeSeriesHeader);
            }
        }
        return defaultTimeSeriesHeader;
    }

    /**
     * Maps a JSON value's text to a float: missing, blank or "null" become NaN, booleans become 0
     * or 1, numbers are parsed, e.g. "3.5" gives 3.5f, and text such as "abc" is logged at debug
     * level and becomes NaN.
     */
    private static float parseValue(String stringValue) {
        float value;
        if (stringValue == null || stringValue.isEmpty() || stringValue.isBlank() || "null".equals(stringValue)) {
            value = Float.NaN;
        } else if ("false".equals(stringValue)) {
            value = 0;
        } else if ("true".equals(stringValue)) {
            value = 1;
        } else {
            try {
                value = Float.parseFloat(stringValue);
            } catch (NumberFormatException ignored) {
                log.debug("Could not parse float value {}", stringValue);
                value = Float.NaN;
            }
        }
        return value;
    }
}
