/*
 * Fetches readings from a SOAP service, one request per distinct location in the configured
 * headers, and passes them to the content handler. The setters must run before parse:
 * setTimeSeriesHeaders supplies the locations, setPeriod the start date and day count, and
 * setProperties the optional Source that is spliced into the operation name. For each location,
 * parse fills the message template and posts it over a connection built from a shared builder. On
 * a success code it hands the body to handleResponse, which cuts out the returned document and
 * feeds it through UyDinaguaXmlParser. I/O failures other than a socket timeout are logged and the
 * loop moves on to the next location.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UyDinaguaServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer
{

    private static final Logger log = LogManager.getLogger();
    /**
     * The request's start date is written as a four-digit year, month and day without separators.
     * parse resets the zone to the handler's default before any message is built.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd", TimeZoneUtils.GMT, Locale.US, null);

    private Period preriod;
    /**
     * Kept as text because it only fills the %NUMBER_OF_DAYS% placeholder.
     */
    private String numberOfDays;
    /**
     * Empty by default, so without a Source property the operation name becomes
     * getLecturasEstacionFechaDias.
     */
    private String source = "";

    private TimeSeriesContentHandler timeSeriesContentHandler;
    private TimeSeriesHeader[] timeSeriesHeaders;

    /**
     * Fixed connect timeout of 10 000 milliseconds; only the read timeout can be changed.
     */
    private static final int connectionTimeout = 10 * 1000;
    private int readTimeout = connectionTimeout;

    @Override
    public void setPeriod(Period preriod)
    {
        this.preriod = preriod;
        // 86400000 is the number of milliseconds in one day and is passed to getDuration as the
        // unit. Concatenating the empty string turns the result into text.
        this.numberOfDays = preriod.getDuration(86400000L) + "";
    }

    @Override
    public void setBackupServerUrls(URL[] backupServerUrls)
    {
        // Currently not used
    }

    @Override
    public void setConnectionTimeout(int connectionTimeout)
    {
        // The value given sets only the read timeout; the connect timeout stays at the constant.
        this.readTimeout = connectionTimeout;
    }

    @Override
    public void setProperties(Properties properties)
    {
        // Example: a Source of "X" makes both the body element and the SOAPAction header name
        // getLecturasEstacionFechaXDias.
        source = properties.getString("Source", "");
    }

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders)
    {
        this.timeSeriesHeaders = ObjectUtils.unsafe(timeSeriesHeaders);
    }

    @Override
    public void parse(URL url, String userName, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception
    {
        this.timeSeriesContentHandler = timeSeriesContentHandler;
        // Done before any message is built, so the start date is formatted in the handler's
        // default time zone instead of GMT.
        this.dateFormat.setTimeZone(this.timeSeriesContentHandler.getDefaultTimeZone());
        
        // Several headers may share a location; distinct keeps one request per location, in
        // first-seen order.
        final List<String> distinctList = Arrays.stream(timeSeriesHeaders).map(x -> x.getLocationId()).distinct().
                collect(Collectors.toList());

        // Built once from Source and the URL and reused for every location; only Content-Length is
        // set again inside the loop.
        ConnectionInformation.Builder builder = getConnectionInformation(source,url);
        for (String locationId : distinctList){
            String message = getMessage(userName, password, locationId);
            // Set for each location because each filled message has its own length.
            builder.requestHeader("Content-Length", Integer.toString(message.length()));
            final HttpURLConnection httpURLConnection = ServerParserUtil.getHttpURLConnection(ServerParserUtil.RequestMethod.POST, builder.build());
            ServerParserUtil.writeMessageToOutputStream(httpURLConnection, message);

            InputStream inputStream = null;
            try
            {
                
                // Any code below 300 counts as success. For 300 and above, the error stream, if
                // any, is read and logged at debug level, and no readings are taken for this
                // location.
                if (httpURLConnection.getResponseCode() < 300){
                    inputStream = httpURLConnection.getInputStream();
                    final String response = IOUtils.readText(inputStream, "soap.response", StandardCharsets.UTF_8);
                    this.handleResponse(response, locationId);
                }
                else
                {
                    log.warn("Error response code: %s", httpURLConnection.getResponseCode());
                    inputStream = httpURLConnection.getErrorStream();
                    if (inputStream == null)
                    {
                        log.warn("Error response was thrown without any content");
                    }
                    else
                    {
                        final String s = IOUtils.readText(inputStream, "soap.response");
                        log.debug(s);
                    }

                }
            }
            catch (IOException e)
            {
                // A socket timeout ends the whole parse; other I/O errors only skip this location.
                if (e instanceof SocketTimeoutException) throw e;
                log.warn("Error connecting to endpoint %s", e);
            }
            finally
            {
                // Closes whichever stream was opened, the normal or the error stream, also when
                // reading or handleResponse throws.
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
        }
        
    }

    /**
     * The placeholders are filled by getMessage. %SOURCE% occurs twice, in the opening and the
     * closing tag of the operation element, and the header carries a UsernameToken with the user
     * name and password.
     */
    private static final String soapMessage = "" +
        "<soapenv:Envelope xmlns:pub=\"http://pub.services.dinagua.gub\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
        "   <soapenv:Header>\n" +
        "      <wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">\n" +
        "         <wsse:UsernameToken wsu:Id=\"UsernameToken-E44AF22B7D636BA88415750530357153\">\n" +
        "            <wsse:Username>%USERNAME%</wsse:Username>\n" +
        "            <wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">%PASSWORD%</wsse:Password>\n" +
        "         </wsse:UsernameToken>\n" +
        "      </wsse:Security>\n" +
        "   </soapenv:Header>\n" +
        "   <soapenv:Body>\n" +
        "      <pub:getLecturasEstacionFecha%SOURCE%Dias>\n" +
        "         <pub:args0>%LOCATION_ID%</pub:args0>\n" +
        "         <pub:args1>%START_TIME%</pub:args1>\n" +
        "         <pub:args2>%NUMBER_OF_DAYS%</pub:args2>\n" +
        "      </pub:getLecturasEstacionFecha%SOURCE%Dias>\n" +
        "   </soapenv:Body>\n" +
        "</soapenv:Envelope>";


    private String getMessage(String userName, String password, String locationId)
    {
        // String.replace substitutes every occurrence, so both %SOURCE% positions are filled.
        // preriod must already be set, or formatting its start date fails.
        return soapMessage.replace("%USERNAME%", userName).
                replace("%PASSWORD%", password).
                replace("%LOCATION_ID%", locationId).
                replace("%START_TIME%", dateFormat.format(preriod.getStartDate())).
                replace("%NUMBER_OF_DAYS%", numberOfDays).
                replace("%SOURCE%",source);
    }

    private ConnectionInformation.Builder getConnectionInformation(String source, URL endPointUrl){
        // The SOAPAction names the same operation as the message body, because both are built from
        // the same Source value.
        return ConnectionInformation.builder()
                .requestHeader("charset","utf-8")
                .requestHeader("SOAPAction", "urn:getLecturasEstacionFecha" + source + "Dias")
                .requestHeader("Content-type", "text/xml;charset=UTF-8")
                .readTimeOut(readTimeout)
                .connectionTimeOut(connectionTimeout)
                .doOutput(true)
                .url(endPointUrl);

    }

    /**
     * The readings come back as an escaped XML document inside <ns:return>. Only &lt; and &gt; are
     * unescaped. The offset 11 is the length of "<ns:return>", so the slice starts right after the
     * opening tag.
     */
    private void handleResponse(String response, String locationId){
        
        // Unescape the whole XML-response
        response = response.replace("&lt;", "<").replace("&gt;", ">");
        
        // Extract return tag from Xml. A response without it, such as a self-closed return, holds no readings.
        if (!response.contains("<ns:return>") || !response.contains("</ns:return>")) {
            // Returning here leaves the handler untouched for this location, and parse goes on
            // with the next one.
            log.warn("No readings in the response for location " + locationId);
            return;
        }
        String xmlSubStr = response.substring(response.indexOf("<ns:return>") + 11, response.indexOf("</ns:return>"));
        try {
            // A new parser per call ties every reading to this location. An IOException is only
            // logged, so the remaining locations still run.
            IOUtils.parse(new ByteArrayInputStream(xmlSubStr.getBytes()),"soap.response",new UyDinaguaXmlParser(locationId),this.timeSeriesContentHandler);
        } catch (IOException ex) {
            log.warn(ex.getMessage());
        } 
    }

}
