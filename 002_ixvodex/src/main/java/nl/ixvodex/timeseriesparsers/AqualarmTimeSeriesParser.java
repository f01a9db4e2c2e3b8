/*
 * Fetches time series over HTTP by filling an SQL-like query template with each header's ids and
 * the period bounds. It then reads the XML Rowset reply with StAX, passing one value per Row to
 * the handler. parse(URL, …) needs setTimeSeriesHeaders and setPeriod called first. It sets the
 * ids of one shared header before each request, and every row of that reply is applied under that
 * header. Through the XmlParser entry alone, rows get whatever ids the shared header last held.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.XmlParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AqualarmTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>,
    XmlParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, BackupServerUrlConsumer {

  private static final String LOCATION_CODE = "$LOCATION_CODE$";
  private static final String PARAMETER_CODE = "$PARAMETER_CODE$";
  private static final String BEGIN_DATE = "$BEGIN_DATE$";
  private static final String END_DATE = "$END_DATE$";
  private static final String BEGIN_TIME = "$BEGIN_TIME$";
  private static final String END_TIME = "$END_TIME$";
  /**
   * The placeholders are replaced with the URL-encoded ids, dates as MM-dd-yyyy and times as HH:mm:ss.
   * Both bounds are exclusive. Rows come newest first, capped at 100000. The ids are matched with
   * like, so % or _ in an id act as wildcards.
   */
  public static final String AQUA_QUERY_PARAMETERS = "/servlet/Illuminator?QueryTemplate=Aqualarm/XMLQuery&&Content-type=text/XML&&Param.1=WHERE%20PblHistory.LocationCode%20like%20%27$LOCATION_CODE$%27%20AND%20PblHistory.ParamCode%20like%20%27$PARAMETER_CODE$%27%20AND%20PblHistory.ParamDateTime%3E%27$BEGIN_DATE$%20$BEGIN_TIME$%27%20AND%20PblHistory.ParamDateTime%3C%27$END_DATE$%20$END_TIME$%27%20ORDER%20BY%20PblHistory.ParamDateTime%20DESC&&RowCount=100000";
  /**
   * Element names expected in the reply; rows sit under Rowset, each holding a value and its
   * date-time.
   */
  public static final String ARRAY_OF_DATA_ELEMENT = "Rowset";
  public static final String DATA_ELEMENT = "Row";
  public static final String PARAM_DATE_TIME = "ParamDateTime";
  public static final String VALUE_ELEMENT = "ParamValue";
  private TimeSeriesHeader[] headers = null;
  /**
   * Reused across requests; only its ids change per header, so it is applied as-is to every row
   * parsed afterwards.
   */
  private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
  private Period period = null;
  private FastDateFormat gmtDateFormat = null;
  private FastDateFormat gmtTimeFormat = null;
  private static final Logger log = LogManager.getLogger();
  /**
   * Zero means unset, and parse replaces it with 10000 ms. So setConnectionTimeout(0) also ends up
   * as 10000.
   */
  private int timeoutMillis = 0;
  XMLStreamReader reader = null;

  @Override
  public void parse(XMLStreamReader reader, String sourceFileName, TimeSeriesContentHandler handler) throws Exception {
    this.reader = reader;
    // Rows whose value is "NA" are treated as missing.
    handler.addMissingValue("NA");

    reader.require(XMLStreamConstants.START_DOCUMENT, null, null);

    //Move to the rowset element
    XmlStreamReaderUtils.goTo(reader, ARRAY_OF_DATA_ELEMENT);

    do {
      //Iterate through rows
      XmlStreamReaderUtils.goTo(reader, DATA_ELEMENT, ARRAY_OF_DATA_ELEMENT);

      // The loop ends when the reader reaches Rowset instead of another Row, which means no rows
      // are left.
      if (TextUtils.equals(reader.getLocalName(), ARRAY_OF_DATA_ELEMENT)) {
        break; //when no rows remain break
      }

      // The reader only moves forward, so within a row ParamValue must come before ParamDateTime.
      XmlStreamReaderUtils.goTo(reader, VALUE_ELEMENT);
      String value = reader.getElementText();
      handler.setValue('.', value);

      XmlStreamReaderUtils.goTo(reader, PARAM_DATE_TIME);
      String dateStr = reader.getElementText();
      // Parsed in the handler's default zone, the same zone used to format the query bounds, so
      // the bounds and the row times agree.
      handler.setTime(handler.getDefaultTimeZone(), "yyyy-MM-dd'T'HH:mm:ss", dateStr);

      //Send to the handler
      handler.setTimeSeriesHeader(header);
      handler.applyCurrentFields();

    } while (reader.hasNext());
  }

  private void parseXmlStream(TimeSeriesContentHandler handler, InputStream inputStream) throws Exception {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Stops the reader from resolving external entities or DTDs in the server reply.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    parse(factory.createXMLStreamReader(inputStream), "dummy.xml", handler);
  }


  @Override public void parse(URL url, String username, String password, TimeSeriesContentHandler handler)
      throws Exception {

    // An empty header list is rejected here; a null list is already refused by
    // setTimeSeriesHeaders.
    if (headers.length <= 0)
      throw new IllegalStateException("No wanted parameters and locations found in the import configuration.");

    if (period == null)
      throw new IllegalStateException("No period defined for import!");

    // Created per call because they take the handler's default time zone; the US locale keeps the
    // digits plain.
    gmtDateFormat = FastDateFormat.getInstance("MM-dd-yyyy", handler.getDefaultTimeZone(), Locale.US, gmtDateFormat);
    gmtTimeFormat = FastDateFormat.getInstance("HH:mm:ss", handler.getDefaultTimeZone(), Locale.US, gmtTimeFormat);

    for (TimeSeriesHeader header : headers) {
      String aquaQueryUrl = null;
      try {
        this.header.setLocationId(header.getLocationId());
        this.header.setParameterId(header.getParameterId());
        // URLEncoder turns a space in an id into '+', which the query string reads back as a
        // space. Both bounds are exclusive, so a row stamped exactly at the period start or end is
        // not returned.
        aquaQueryUrl = url + AQUA_QUERY_PARAMETERS
            .replace(LOCATION_CODE, URLEncoder.encode(header.getLocationId(), StandardCharsets.UTF_8))
            .replace(PARAMETER_CODE, URLEncoder.encode(header.getParameterId(), StandardCharsets.UTF_8))
            .replace(BEGIN_DATE, gmtDateFormat.format(this.period.getStartTime()))
            .replace(BEGIN_TIME, gmtTimeFormat.format(this.period.getStartTime()))
            .replace(END_DATE, gmtDateFormat.format(this.period.getEndTime()))
            .replace(END_TIME, gmtTimeFormat.format(this.period.getEndTime()));

        log.info("Processing " + aquaQueryUrl);

        if (timeoutMillis == 0)
          timeoutMillis = 10000;

        HttpURLConnection connection = getHttpURLConnection(new URL(aquaQueryUrl), timeoutMillis);

        parseXmlStream(handler, connection.getInputStream());

      } catch (IOException exception) {
        log.warn("Error while processing " + aquaQueryUrl);

        if (exception instanceof SSLHandshakeException) {
          log.warn(
              "The public server ssl certificate isn't present in the client.truststore or not " + "valid anymore."
                  + " In the first case import the latest server certificate in the client" + ".truststore.");
        }

      }
    }
  }

  /**
   * The same value is used for both connect and read timeouts.
   */
  private static HttpURLConnection getHttpURLConnection(URL url, int timeoutMillis) throws IOException {
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setConnectTimeout(timeoutMillis);
    urlConnection.setReadTimeout(timeoutMillis);
    urlConnection.setDoInput(true);
    return urlConnection;
  }

  @Override public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
    if (timeSeriesHeaders == null) {
      throw new IllegalArgumentException("timeSeriesHeaders == null");
    }

    this.headers = timeSeriesHeaders;
  }

  @Override
  public void setPeriod(Period period) {
    this.period = period;
  }

  @Override
  public void setBackupServerUrls(URL[] urls) {

  }

  @Override
  public void setConnectionTimeout(int timeout) {
    this.timeoutMillis = timeout;
  }
}
