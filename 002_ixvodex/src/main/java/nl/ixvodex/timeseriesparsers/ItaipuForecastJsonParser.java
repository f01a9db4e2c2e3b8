/*
 * Reads a JSON forecast response with a Jackson token stream and hands each series it finds to a
 * TimeSeriesContentHandler. parse scans for the "forecast" field and calls parseResult while the
 * cursor rests on an object start. parseResult collects the time-value pairs through
 * getTimeValueList, reads the parameter id and station code, sets the header and then pushes the
 * pairs. All methods move one shared parser cursor by fixed token counts, so each relies on the
 * position the previous step left.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.ixvodex.util.Box;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ItaipuForecastJsonParser {

    /**
     * Starts in GMT, but every parse call switches it to the content handler's default time zone,
     * so timestamps are read as times in that zone.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    /**
     * Set by parse before any parseResult call; parseResult writes every header and value to it.
     */
    private TimeSeriesContentHandler contentHandler = null;
    private static final Logger log = LogManager.getLogger();

    /**
     * Parse the forecast JSON from the server and pass the time series to the content handler.
     * @throws IOException When an IO error occurs during reading.
     */
    public void parse(JsonFactory factory, InputStream inputStream, TimeSeriesContentHandler contentHandler) throws IOException {
        this.contentHandler = contentHandler;
        dateFormat.setTimeZone(contentHandler.getDefaultTimeZone());
        try (final JsonParser parser = factory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            // Each pass moves two tokens, the one in the condition and the one below, before the
            // name check; the loop ends when the first move reaches the end of the input.
            while (parser.nextToken() != null) {
                parser.nextToken();
                if (TextUtils.equals("forecast", parser.getCurrentName())) {
                    parser.nextToken();
                    // parseResult must leave the cursor on the next object start for another
                    // round; any other token ends the series loop.
                    while (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                        parseResult(parser);
                    }
                }
            }
        }
    }

    private void parseResult(JsonParser parser) throws IOException {
        //key dateTimeValueList

        goToNextLabelWithName(parser, "dateTimeValueList");
        parser.nextToken(); // start object
        parser.nextToken(); // start list

        final List<Box<Long, Float>> timeValueList = getTimeValueList(parser);

        parser.nextToken();     // end list object
        parser.nextToken();     // parameterId label

        // The text of the token reached after the two steps above becomes the parameter id.
        final String parameterId = parser.getText();
        log.debug("Parameter id is: %s", parameterId);

        goToNextLabelWithName(parser, "stationCode");
        parser.nextToken(); // station code value

        final String stationCode = parser.getText();

        final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setLocationId(stationCode);
        header.setParameterId(parameterId);

        contentHandler.setTimeSeriesHeader(header);
        // For each pair the value is set before the time, and the pair is applied only when the
        // handler rejects the header neither for all times nor for this time.
        timeValueList.forEach(timeValue -> {
            contentHandler.setValue(timeValue.getObject1());
            contentHandler.setTime(timeValue.getObject0());
            if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
                contentHandler.applyCurrentFields();
            }
        });

        // Skips eight tokens, so the caller's loop can test for the next object start.
        for (int i=0; i<8; i++) {
            parser.nextToken();
        }

    }

    /**
     * Reads each entry as key, date text, key, number, and stops at the first token after an entry
     * that is not an object start.
     */
    private List<Box<Long, Float>> getTimeValueList(JsonParser parser) throws IOException {
        final List<Box<Long, Float>> timeValueList = new ArrayList<>();
        while (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            long time = 0L;
            float value;
            //key for field dateTime
            parser.nextToken();
            parser.nextToken();
            try {
                time = dateFormat.parse(parser.getText()).getTime();
            } catch (ParseException e) {
                // An unparsable date skips four tokens to reach the same place a good entry ends,
                // and adds no pair.
                log.debug("Unable to parse date string %s, skipping current time step.", parser.getText());
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                parser.nextToken();
                continue;
            }

            //key for field value
            parser.nextToken();
            parser.nextToken();
            value = parser.getFloatValue();
            timeValueList.add(new Box<>(time,value));
            // go to key, should be either a start object if there are more time values left
            // or a end of array
            parser.nextToken();
            // go to value but is only used if we are already at the end of the array
            parser.nextToken();
        }
        return timeValueList;
    }

    /**
     * Advances until the current name equals the label; Jackson also reports the name while on its
     * value, so either token can match. A matching cursor does not move, and reaching the end of
     * the input throws an IOException.
     */
    private static void goToNextLabelWithName(JsonParser parser, String targetLabel) throws IOException {
        while (!targetLabel.equals(parser.getCurrentName())) {
            if (parser.nextToken() == null) throw new IOException("No field " + targetLabel + " before the end of the input");
        }
    }

}
