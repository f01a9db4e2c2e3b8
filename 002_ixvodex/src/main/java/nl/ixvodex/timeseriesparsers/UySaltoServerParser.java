/*
 * Fetches readings from a SOAP service, one request per distinct location in the configured
 * headers, asking for the span between the period's start and end dates. Each response is handed
 * to UySaltoXmlParser together with the content handler. setTimeSeriesHeaders and setPeriod must
 * run before parse, which reads the locations and dates they store. Each request is posted through
 * a builder shared across locations; a success code leads to handleResponse, while an error code
 * logs the fault text. A socket timeout aborts the whole parse, and other I/O errors are logged so
 * the next location is still tried.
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
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UySaltoServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer, PeriodConsumer, TimeSeriesHeadersConsumer
{

    private static final Logger log = LogManager.getLogger();
    /**
     * Dates are written as year, month and day joined by dashes; parse resets the zone to the
     * handler's default.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);

    private Period preriod;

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
        // Only stored here; getMessage formats its start and end dates for every request.
        this.preriod = preriod;
    }

    @Override
    public void setBackupServerUrls(URL[] backupServerUrls)
    {
        // Currently not used
    }

    @Override
    public void setConnectionTimeout(int readTimeout)
    {
        // The value given sets only the read timeout; the connect timeout stays at the constant.
        this.readTimeout = readTimeout;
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
        // Both the start and the end date of every request are then written in the handler's
        // default zone.
        this.dateFormat.setTimeZone(this.timeSeriesContentHandler.getDefaultTimeZone());

        // One request per location even when several headers share it, in order of first
        // occurrence.
        final List<String> distinctList = Arrays.stream(timeSeriesHeaders).map(x -> x.getLocationId()).distinct().
        		collect(Collectors.toList());

        // Built once and reused for every location; only Content-Length is set again inside the
        // loop.
        ConnectionInformation.Builder builder = getConnectionInformation(url);
        for (String locationId : distinctList)
        {
            String message = getMessage(locationId);
            // Set for each location because each filled message has its own length.
            builder.requestHeader("Content-Length", Integer.toString(message.length()));
            final HttpURLConnection httpURLConnection = ServerParserUtil.getHttpURLConnection(ServerParserUtil.RequestMethod.POST, builder.build());
            ServerParserUtil.writeMessageToOutputStream(httpURLConnection, message);

            InputStream inputStream = null;
            try
            {
                // Any code below 300 counts as success; for higher codes no readings are taken for
                // this location.
                if (httpURLConnection.getResponseCode() < 300)
                {
                    inputStream = httpURLConnection.getInputStream();
                    final String response = IOUtils.readText(inputStream, "soap.response", StandardCharsets.UTF_8);
                    this.handleResponse(response, locationId);
                }
                else
                {
                    inputStream = httpURLConnection.getErrorStream();
                    if (inputStream == null)
                    {
                        log.warn("Error importing UySalto data. Response code: %s, Error response was thrown without any content",httpURLConnection.getResponseCode());
                    }
                    else
                    {
                        final String s = IOUtils.readText(inputStream, "soap.response");
                        // The offset 13 is the length of "<faultstring>", so only the fault text
                        // between the tags is logged.
                        // A body without these tags, such as a plain error page, is logged whole.
                        final String faultString = s.contains("<faultstring>") && s.contains("</faultstring>")
                                ? s.substring(s.indexOf("<faultstring>") + 13, s.indexOf("</faultstring>")) : s;
                        log.warn("Error importing UySalto data. Response code: %s, error message: %s", httpURLConnection.getResponseCode(), faultString);
                    }

                }
            }
            catch (IOException e)
            {
                // A socket timeout ends the whole parse; other I/O errors only skip this location.
                if (e instanceof SocketTimeoutException)
                    throw e;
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

    private ConnectionInformation.Builder getConnectionInformation(URL endPointUrl)
    {
        // The SOAPAction is fixed because every request calls the same operation; only the body
        // varies by location.
        return ConnectionInformation.builder()
                .url(endPointUrl)
                .readTimeOut(readTimeout)
                .connectionTimeOut(connectionTimeout)
                .doOutput(true)
                .requestHeader("charset", "utf-8")
                .requestHeader("SOAPAction", "https://www.saltogrande.org/ws.php#DatosHidrometeorologicos")
                .requestHeader("Content-type", "text/xml;charset=UTF-8");

    }

    /**
     * Filled by getMessage: the station goes into %LOCATION_ID%, and the period's start and end
     * dates go into %START_TIME% and %END_TIME%.
     */
    private static final String soapMessage = "" +
            "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"https://www.saltogrande.org/ws.php\">\n" +
            "   <soapenv:Header/>\n" +
            "   <soapenv:Body>\n" +
            "      <ws:DatosHidrometeorologicos soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "         <idEstacion xsi:type=\"xsd:string\">%LOCATION_ID%</idEstacion>\n" +
            "         <fechaDesde xsi:type=\"xsd:string\">%START_TIME%</fechaDesde>\n" +
            "         <fechaHasta xsi:type=\"xsd:string\">%END_TIME%</fechaHasta>\n" +
            "      </ws:DatosHidrometeorologicos>\n" +
            "   </soapenv:Body>\n" +
            "</soapenv:Envelope>";

    private String getMessage(final String locationId)
    {
        // preriod must already be set. Both dates use the same day pattern, so a period inside a
        // single day gives equal start and end strings.
        return soapMessage.replace("%LOCATION_ID%", locationId).
                replace("%START_TIME%", dateFormat.format(preriod.getStartDate())).
                replace("%END_TIME%", dateFormat.format(preriod.getEndDate()));
    }

    private void handleResponse(String response, String locationId)
    {
        try
        {
            // Unescape the whole XML-response
            response = response.replace("&lt;", "<").replace("&gt;", ">");
            // The whole unescaped response, envelope included, is parsed with a new parser bound
            // to this location. An IOException is only logged, so the remaining locations still
            // run.
            IOUtils.parse(new ByteArrayInputStream(response.getBytes()), "soap.response", new UySaltoXmlParser(locationId), this.timeSeriesContentHandler);
        }
        catch (IOException ex)
        {
            log.warn(ex.getMessage());
        }
    }

}
