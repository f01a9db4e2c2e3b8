/*
 * Reads one page of a v2 DigitalDelta JSON response by token position and returns the next-page
 * URL, or null. The helper only scans forward, so the response must hold paging.next, then
 * process, then the events array in that order. Each event must start with a time field followed
 * by a value field. After the events, the reader keeps scanning so it can log any further process
 * values, which are not imported.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DigitalDeltaV2JsonParser {
  private static final Logger log = LogManager.getLogger();

  private DigitalDeltaV2JsonParser() {}

  public static String readV2Events(JsonFactory factory, TimeSeriesContentHandler contentHandler, InputStream inputStream, String datePattern, TimeSeriesHeader header) throws IOException {
    String next = null;
    try (JsonParser parser = factory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      // Moves onto the root token; without this step, hasCurrentToken is false and
      // goToNextLabelWithName would not move.
      parser.nextToken(); // current label: root

      next = getNextUrl(parser);

      // The first process value names the source whose events are imported; it is kept only for
      // the warning below.
      goToNextLabelWithName(parser, "process");

      parser.nextToken(); // current label: value of process
      String parameterSource = parser.getText();

      goToNextLabelWithName(parser, "events");

      parser.nextToken(); // current label: start of events array
      parser.nextToken(); // current label: first start_object

      // The loop continues while the token after an event is START_OBJECT; END_ARRAY or any other
      // token ends it.
      while(JsonToken.START_OBJECT == parser.currentToken()) {
        parser.nextToken(); // current label: field name time
        parser.nextToken(); // current label: value of time

        String text = parser.getText();
        if (text.charAt(text.length() - 1) == 'Z') {
          text = text.substring(0, text.length() - 1) + "+0000";
        }

        contentHandler.setTime(contentHandler.getDefaultTimeZone(), datePattern, text);

        parser.nextToken(); // current label: field name value
        parser.nextToken(); // current label: value

        contentHandler.setValue('.', parser.getText());

        // Values are committed only when the header is rejected neither for all times nor for this
        // time.
        if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
          contentHandler.applyCurrentFields();
        }

        // skip to the start of the next event
        parser.nextToken();
        // Skips four tokens: one further field name and its value, the event's END_OBJECT, then
        // either the next event's START_OBJECT or the array's END_ARRAY.
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
      }

      // Scans to the end of input; each further process field means the response held more than
      // one source.
      while (parser.nextToken() != null) {
        if (parser.currentToken() == JsonToken.FIELD_NAME && parser.getCurrentName().equals("process")) {
          parser.nextToken();
          log.warn("There are more than one parameters available in the response of DigitalDelta import for location {} and parameter {}. Source {} will be imported and source {} will be ignored.",
                    header.getLocationId(), header.getParameterId(), parameterSource, parser.getText());
        }
      }
    }

    return next;
  }

  private static String getNextUrl(JsonParser parser) throws IOException{
    goToNextLabelWithName(parser, "paging");
    goToNextLabelWithName(parser, "next");

    parser.nextToken(); // current label: value of next

    // A JSON null reads as the text "null" and ends paging.
    if ("null".equals(parser.getText())) {
      return null;
    }

    return parser.getText();
  }

  private static void goToNextLabelWithName(JsonParser parser, String labelName) throws IOException {
    // Stops on the FIELD_NAME token, so the caller's next nextToken reaches its value. A token
    // that already carries the name does not move. If the name never appears, the scan stops at
    // the end of input.
    while (parser.hasCurrentToken() && !labelName.equals(parser.getCurrentName())) {
      parser.nextToken();
    }
  }
}
