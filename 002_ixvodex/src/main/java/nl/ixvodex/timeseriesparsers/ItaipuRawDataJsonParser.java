package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the "DadoObservadoBruto" array and writes every entry to the one header the caller passes
 * in, whatever station or parameter the JSON names.
 */
public class ItaipuRawDataJsonParser {

    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    private TimeSeriesContentHandler contentHandler = null;
    private static final Logger log = LogManager.getLogger();

    /**
     * Parse the raw observed data JSON and pass the values to the content handler for the given header.
     * @throws IOException When an IO error occurs during reading.
     */
    public void parse(JsonFactory factory, InputStream inputStream, TimeSeriesContentHandler contentHandler, TimeSeriesHeader selectedTimeSeriesHeader) throws IOException {
        this.contentHandler = contentHandler;
        // Timestamps carry no zone and are read in the handler's default time zone.
        dateFormat.setTimeZone(contentHandler.getDefaultTimeZone());
        contentHandler.setTimeSeriesHeader(selectedTimeSeriesHeader);
        // Bytes are decoded as ISO-8859-1, not UTF-8, so multi-byte UTF-8 text appears as several
        // characters.
        try (final JsonParser parser = factory.createParser(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1))) {
            while (parser.nextToken() != null) {
                parser.nextToken();
                if (TextUtils.equals("DadoObservadoBruto", parser.getCurrentName())) {
                    // The check lands on the field name or on the array start: only from the name
                    // is a step needed to reach the array start; the next step reaches its first
                    // object.
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) parser.nextToken();
                    parser.nextToken(); // go to the first object in the array
                    while (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                        parseResult(parser);
                    }
                }
            }
        }
    }

    /**
     * The value field must directly follow timestamp, because it is read by position rather than
     * by name.
     */
    private void parseResult(JsonParser parser) throws IOException {
        goToNextLabelWithName(parser, "timestamp");
        parser.nextToken(); // get value
        final String dateString = parser.getText();
        parser.nextToken(); // next key
        parser.nextToken(); // its value
        final float value = parseValue(parser.getText());

        contentHandler.setValue(value);
        // A bad timestamp is only logged, and its value is skipped.
        try {
            final long time = dateFormat.parse(dateString).getTime();
            contentHandler.setTime(time);
            if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                contentHandler.applyCurrentFields();
            }
        } catch (ParseException e) {
            log.debug("Unable to parse date string: %s", dateString);
        }
        // go to key, should be either a start object if there are more time values left
        // or an end of array
        for (int i=0; i<8; i++) {
            parser.nextToken();
        }
    }

    private static void goToNextLabelWithName(JsonParser parser, String targetLabel) throws IOException {
        while (!targetLabel.equals(parser.getCurrentName())) {
            if (parser.nextToken() == null) throw new IOException("No field " + targetLabel + " before the end of the input");
        }
    }

    /**
     * Unparseable text yields NaN instead of throwing.
     */
    private static float parseValue(String valueString) {
        try {
            return Float.parseFloat(valueString);
        } catch (NumberFormatException ex) {
            log.debug("Could not parse float value %s", valueString);
            return Float.NaN;
        }
    }

}
