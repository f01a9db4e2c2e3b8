/*
 * Reads a JSON response one token at a time, steps past a fixed number of tokens to reach the
 * "Resultados" array, and then reads location, date, value and qualifier from each result object
 * in a fixed order. These values go to the TimeSeriesContentHandler given to parse. parse must run
 * first, because it stores the handler and sets the date format's time zone that parseResult
 * relies on. One header object is cached per location and qualifier pair, so repeated results
 * reuse it. The grandezas flag picks a date-only or a date-time pattern, and decides whether four
 * extra tokens per result are skipped.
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ONSWebServiceJsonParser {

  private static final Logger log = LogManager.getLogger();
  /**
   * The pattern is fixed in the constructor, but parse replaces the time zone with the handler's
   * default before any date is read.
   */
  private final FastDateFormat dateFormat;
  private final boolean grandezas;
  private TimeSeriesContentHandler contentHandler = null;
  /**
   * Keyed by locationId directly followed by qualifierId, with no separator.
   */
  private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap = new HashMap<>();
  private final String parameterId;

  public ONSWebServiceJsonParser(String parameterId, boolean grandezasNoUrl) {
    this.parameterId = parameterId;
    grandezas = grandezasNoUrl;
    if (grandezasNoUrl) {
      dateFormat = FastDateFormat.getInstance("dd/MM/yyyy", TimeZoneUtils.GMT, Locale.US, null);
    } else {
      dateFormat = FastDateFormat.getInstance("dd/MM/yyyy'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    }
  }

  public void parse(JsonFactory jsonfactory, InputStream is, TimeSeriesContentHandler contentHandler) throws IOException {
    this.contentHandler = contentHandler;
    dateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());
    try (JsonParser parser = jsonfactory.createParser(new InputStreamReader(is, StandardCharsets.UTF_8));) {
      // The check is purely positional: each pass advances six tokens (one in the loop condition
      // and five more), then compares the current field name, so the document's leading layout
      // must match exactly.
      while (parser.nextToken() != null) {
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        if (TextUtils.equals("Resultados", parser.getCurrentName())) {
          // [ in front of results
          parser.nextToken();
          // { of first result
          parser.nextToken();
          // parseResult ends on either the next result's START_OBJECT or the array's END_ARRAY,
          // and END_ARRAY stops this loop.
          while (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            parseResult(parser);
          }
        }
      }
    }
  }

  /**
   * Each field is read by stepping over its name token and taking the value token, so the object's
   * fields must come in the order ID, date, value, qualifier.
   */
  private void parseResult(JsonParser parser) throws IOException {
    // Read ID
    parser.nextToken();
    parser.nextToken();
    String locationId = parser.getText();
    // Read Date
    parser.nextToken();
    parser.nextToken();
    String dateText = parser.getText();
    // Dates in the form "dd/MM/yyyy HH:mm:ss" become "dd/MM/yyyyTHH:mm:ss", which matches the
    // date-time pattern chosen in the constructor.
    if (!grandezas) {
      dateText = dateText.replace(" ", "T");
    }
    // Read value
    parser.nextToken();
    parser.nextToken();
    String valueText = parser.getText();
    parser.nextToken();
    parser.nextToken();
    String qualifierId = parser.getText();

    if (!timeSeriesHeaderMap.containsKey(locationId + qualifierId)) {
      DefaultTimeSeriesHeader tsHeader = new DefaultTimeSeriesHeader();
      tsHeader.setParameterId(parameterId);
      tsHeader.setLocationId(locationId);
      tsHeader.setQualifierIds(new String[]{qualifierId});
      timeSeriesHeaderMap.put(locationId + qualifierId, tsHeader);
    }
    contentHandler.setTimeSeriesHeader(timeSeriesHeaderMap.get(locationId + qualifierId));
    // A value that is not a number is stored as NaN by parseValue rather than stopping the parse.
    contentHandler.setValue(parseValue(valueText));
    try {
      long dateInMillis = dateFormat.parse(dateText).getTime();
      contentHandler.setTime(dateInMillis);
    } catch (ParseException e) {
      log.debug("Unable to parse date string: %s", dateText);
      // Read }
      if (!grandezas) {
        // }, [, Referencia, NULL
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
        parser.nextToken();
      }
      parser.nextToken();
      // Read next } or ]
      parser.nextToken();
      return;
    }
    // The record is only applied if the handler has rejected the header neither for all times nor
    // for the current time.
    if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
      contentHandler.applyCurrentFields();
    }
    // Read }
    if (!grandezas) {
      // }, [, Referencia, NULL
      parser.nextToken();
      parser.nextToken();
      parser.nextToken();
      parser.nextToken();
    }
    // Read , before next iteration }
    parser.nextToken();
    // Read next } or ]
    parser.nextToken();
  }

  /**
   * Returns NaN instead of throwing, so one unreadable value costs only that value.
   */
  private static float parseValue(String valueText) {
    try {
      return Float.parseFloat(valueText);
    } catch (NumberFormatException e) {
      log.debug("Could not parse float value %s", valueText);
      return Float.NaN;
    }
  }
}
