/*
 * Reads one page of a v1 DigitalDelta JSON response as a token stream, passing each event's time
 * and value to the content handler. It returns the URL of the next page, or null when there is
 * none. The inValues flag is set at the start of the events array and cleared at its end, so
 * timeStamp and value fields count only inside it.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public final class DigitalDeltaV1JsonParser {
  private DigitalDeltaV1JsonParser() {}

  public static String readV1Events(JsonFactory factory, TimeSeriesContentHandler contentHandler, InputStream inputStream, String datePattern) throws IOException {
    String next = null;
    try (JsonParser parser = factory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      JsonToken token;
      boolean inValues = false;
      while ((token = parser.nextToken()) != null) {
        String nameField = parser.getCurrentName();
        // A next field is read wherever it appears. A JSON null has the text "null", which is
        // mapped to null so that paging ends.
        if (TextUtils.equals("next", nameField)) {
          parser.nextToken();
          next = parser.getText();
          if (TextUtils.equals("null", next)) {
            next = null;
          }
        } else if (token == JsonToken.START_ARRAY && TextUtils.equals("events", nameField)) {
          inValues = true;
        } else if (inValues && TextUtils.equals("timeStamp", nameField)) {
          parser.nextToken();
          String text = parser.getText();
          // A trailing Z is replaced by +0000 because the pattern's Z letter parses a numeric
          // offset; for example, "...00Z" becomes "...00+0000".
          if (text.charAt(text.length() - 1) == 'Z') {
            text = text.substring(0, text.length() - 1) + "+0000";
          }
          contentHandler.setTime(contentHandler.getDefaultTimeZone(), datePattern, text);
        } else if (inValues && TextUtils.equals("value", nameField)) {
          parser.nextToken();
          String value = parser.getText();
          contentHandler.setValue('.', value);
        } else if (token == JsonToken.END_OBJECT && inValues) {
          contentHandler.applyCurrentFields();
        } else if (token == JsonToken.END_ARRAY && TextUtils.equals("events", nameField)) {
          inValues = false;
        }
      }
    }
    return next;
  }
}
