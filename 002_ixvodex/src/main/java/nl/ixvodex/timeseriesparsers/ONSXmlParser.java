/*
 * Reads an XML document with a pull reader, stepping through a fixed sequence of tags down to a
 * "Resultados" element. Each GrandezaHidrologica or Precipitacao element inside it gives a
 * location, date, value and qualifier, which are passed to the TimeSeriesContentHandler. The
 * public parse stores the reader and handler and sets the date format's time zone before the
 * private steps run. As in the JSON variant, one header is cached per location and qualifier pair.
 * The grandezas flag picks date-only or date-time parsing, and decides whether the extra child
 * elements after the qualifier are skipped.
 */
package nl.ixvodex.timeseriesparsers;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ONSXmlParser implements XmlParser<TimeSeriesContentHandler> {

  private static final Logger log = LogManager.getLogger();
  private final boolean grandezas;
  private final FastDateFormat dateFormat;
  private final Map<String, DefaultTimeSeriesHeader> timeSeriesHeaderMap = new HashMap<>();

  private TimeSeriesContentHandler timeSeriesContentHandler = null;
  private XMLStreamReader reader = null;
  private final String parameterId;

  public ONSXmlParser(String parameterId, boolean grandezasNoUrl) {
    this.parameterId = parameterId;
    grandezas = grandezasNoUrl;
    if (grandezas) {
      dateFormat = FastDateFormat.getInstance("dd/MM/yyyy", TimeZoneUtils.GMT, Locale.US, null);
    } else {
      dateFormat = FastDateFormat.getInstance("dd/MM/yyyy'T'HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
    }
  }

  @Override
  public void parse(XMLStreamReader reader, String xmlSourceId, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
    this.reader = reader;
    this.timeSeriesContentHandler = timeSeriesContentHandler;
    dateFormat.setTimeZone(this.timeSeriesContentHandler.getDefaultTimeZone());
    parse();
  }

  /**
   * Purely positional: two nextTag calls, one text step and two more nextTag calls, twice over,
   * then two final nextTag calls reach the element expected to be Resultados. Any other name
   * throws UnsupportedOperationException.
   */
  private void parse() throws Exception {
    reader.nextTag();
    reader.nextTag();
    // Content
    reader.next();
    reader.nextTag();
    reader.nextTag();
    // Content
    reader.next();
    reader.nextTag();
    reader.nextTag();
    if (TextUtils.equals(reader.getLocalName(), "Resultados")) {
      // Read '>' of inner node
      reader.nextTag();
      parseCollection();
    } else {
      throw new UnsupportedOperationException("Parsing of " + reader.getLocalName() + " not supported!");
    }
  }

  private void parseCollection() throws Exception {
    // parseData must leave the reader on the next record's start tag, or on an element with
    // another name, which ends the loop.
    while (reader.getLocalName().equals("GrandezaHidrologica") || reader.getLocalName().equals("Precipitacao")) {
      parseData();
    }
  }

  private void parseData() throws Exception {
    // Read '>' -> Codigo Estacao"?
    reader.nextTag();
    // Content
    reader.next();
    String locationId = reader.getText().trim();
    // Read '>', Content -> DataCadastro?
    reader.next();
    reader.nextTag();
    // Content
    reader.next();
    // Without grandezas, the space between date and time becomes "T" to match the date-time
    // pattern.
    String dateStr = grandezas ? reader.getText() : reader.getText().replace(" ", "T");

    // Read '>', Content -> ValorMedido?
    reader.next();
    reader.nextTag();
    // Content
    reader.next();
    // The value is parsed before the date is checked, so a bad value alone only yields NaN.
    float value = parseFloatValue(reader.getText());

    // Read '>', Content -> Grandeza?
    reader.next();
    reader.nextTag();
    reader.next();
    String qualifierId = reader.getText();
    // Read '>', </Precipitacao>/</GrandezaHidrologica>, </Resultados> or </Collection>?
    reader.nextTag();
    // If the date fails, no header or value is set for this record. The reader still walks through
    // the remaining elements so it stays aligned for the next record.
    try {
      timeSeriesContentHandler.setTime(dateFormat.parse(dateStr).getTime());
    } catch (ParseException exception) {
      // Skip if date format is incorrect
      log.debug("Could not parse date format for location: %s qualifier id: %s,  parameter id: %s. Incorrect date format: %s",
                locationId, qualifierId, parameterId, dateStr);
      if (!grandezas) {
        // Read '>', Content -> UnidadeMedida?
        reader.nextTag();
        reader.next();
        // Read '>', Content -> Referencia?
        reader.nextTag();
        reader.nextTag();
        // Content
        reader.next();
        // Read '>', Content -> Celula?
        reader.nextTag();
      }
      // Read '>', </Precipitacao>/</GrandezaHidrologica>, </Resultados> or </Collection>?
      reader.nextTag();
      // Read '>', </Resultados> or </Collection>?
      reader.nextTag();
      return;
    }
    // Concatenated keys reuse one header per location and qualifier pair across records.
    if (!timeSeriesHeaderMap.containsKey(locationId + qualifierId)) {
      DefaultTimeSeriesHeader tsHeader = new DefaultTimeSeriesHeader();
      tsHeader.setParameterId(parameterId);
      tsHeader.setLocationId(locationId);
      tsHeader.setQualifierIds(new String[]{qualifierId});
      timeSeriesHeaderMap.put(locationId + qualifierId, tsHeader);
    }
    timeSeriesContentHandler.setTimeSeriesHeader(timeSeriesHeaderMap.get(locationId + qualifierId));
    timeSeriesContentHandler.setValue(value);
    // The record is applied only when the handler rejects the header neither for all times nor for
    // the current time.
    if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
      timeSeriesContentHandler.applyCurrentFields();
    }
    if (!grandezas) {
      // Read '>', Content -> UnidadeMedida?
      reader.nextTag();
      reader.next();
      // Read '>', Content -> Referencia?
      reader.nextTag();
      reader.nextTag();
      // Content
      reader.next();
      // Read '>', Content -> Celula?
      reader.nextTag();
    }
    // Read '>', </Precipitacao>/</GrandezaHidrologica>, </Resultados> or </Collection>?
    reader.nextTag();
    // Read '>', </Resultados>?
    reader.nextTag();
  }

  /**
   * Commas become dots first, so "12,5" gives 12.5, while "1.234,5" becomes "1.234.5" and gives
   * NaN.
   */
  private static float parseFloatValue(String valueText) {
    try {
      valueText = valueText.replace(",", ".").trim();
      return Float.parseFloat(valueText);
    } catch (NumberFormatException e) {
      log.debug("Could not parse float value %s", valueText);
      return Float.NaN;
    }
  }
}
