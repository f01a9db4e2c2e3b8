/*
 * Requests confirmed measurements for a period from a SOAP 1.2 service and hands the returned
 * records to UyUteConventionalXmlParser. The period and headers must be set through the setters
 * first; parse then fills a request template with the period's days, posts it, and on success
 * reads the body as UTF-8 text, cuts out the response element and parses that. Error responses and
 * most I/O failures are logged rather than thrown, while a socket timeout reaches the caller.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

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

public class UyUteConventionalServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer, PeriodConsumer,
        TimeSeriesHeadersConsumer {

    private static final Logger log = LogManager.getLogger();
    /**
     * Formats days only; parse replaces its zone with the handler's default, which decides the
     * calendar day a period boundary falls on.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd", TimeZoneUtils.GMT, Locale.US, null);

    private Period period;
    private TimeSeriesContentHandler timeSeriesContentHandler;
    private TimeSeriesHeader[] timeSeriesHeaders;

    /**
     * The connect timeout is fixed; only the read timeout changes, through setConnectionTimeout,
     * which stores its argument as the read timeout.
     */
    private final static int connectionTimeout = 2000;
    private int readTimeout = 10000;

    /**
     * SOAP 1.2 request template; getMessage swaps START_DAY and END_DAY for the period's first and
     * last day.
     */
    private final static String soapMessage = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tem=\"http://tempuri.org/\">\n" +
            "\t<soap:Header xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">\n" +
            "\t\t<wsa:Action>http://tempuri.org/IsvcServiciosPublicos/ObtenerMedidasConfirmadas</wsa:Action>\n" +
            "\t\t<wsa:To>http://hydrology.example/Hidrologia/svcServiciosPublicos.svc</wsa:To>\n" +
            "\t\t</soap:Header>\n" +
            "\t<soap:Body>\n" +
            "      <tem:ObtenerMedidasConfirmadas>\n" +
            "         <tem:FechaInicial>START_DAY</tem:FechaInicial>\n" +
            "         <tem:FechaFinal>END_DAY</tem:FechaFinal>\n" +
            "      </tem:ObtenerMedidasConfirmadas>\n" +
            "   </soap:Body>\n" +
            "</soap:Envelope>";

    @Override
    public void setPeriod(Period period) {
        this.period = period;
    }

    @Override
    public void setBackupServerUrls(URL[] urls) {
        // We don't use backups
    }

    @Override
    public void setConnectionTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
        timeSeriesHeaders = ObjectUtils.unsafe(headers);
    }

    @Override
    public void parse(URL url, String username, String password, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        this.timeSeriesContentHandler = timeSeriesContentHandler;

        dateFormat.setTimeZone(timeSeriesContentHandler.getDefaultTimeZone());

        // setTimeSeriesHeaders and setPeriod must run before parse, as both fields are read here
        // without a null check; with no headers or a period shorter than one unit, no request is
        // sent.
        if (timeSeriesHeaders.length < 1) {
            log.debug("No time series headers are found for UyUteConventional import.");
            return;
        }
        if (period.getDuration() < 1) {
            log.debug("No time period found for UyUteConventional import.");
            return;
        }

        String message = getMessage();

        getConnectionInformation(message, url);
        HttpURLConnection httpURLConnection = ServerParserUtil.getHttpURLConnection(ServerParserUtil.RequestMethod.POST, getConnectionInformation(message, url));

        // The request is a POST built from the settings in getConnectionInformation, with the
        // filled template written as its body.
        ServerParserUtil.writeMessageToOutputStream(httpURLConnection, message);

        InputStream stream = null;
        try {
            // Codes below 300 count as success; only the first header's parameter id is passed on,
            // so every record is stored under that one parameter.
            if (httpURLConnection.getResponseCode() < 300) {
                stream = httpURLConnection.getInputStream();
                handleResponse(IOUtils.readText(stream, "soap.response", StandardCharsets.UTF_8), timeSeriesHeaders[0].getParameterId());
            } else {
                // For error codes the body, if any, comes from the error stream and is only
                // logged.
                stream = httpURLConnection.getErrorStream();
                if (stream == null) {
                    log.warn("Error importing UyUteConventional data. Response code: %s, Error response was thrown without any content", httpURLConnection.getResponseCode());
                } else {
                    String responseText = IOUtils.readText(stream, "soap.response");
                    // 13 is the length of "<faultstring>", so the substring starts just after the
                    // opening tag. A body without these tags, such as a SOAP 1.2 fault, is logged whole.
                    String faultString = responseText.contains("<faultstring>") && responseText.contains("</faultstring>")
                            ? responseText.substring(responseText.indexOf("<faultstring>") + 13, responseText.indexOf("</faultstring>")) : responseText;
                    log.warn("Error importing UyUteConventional data. Response code: %s, error message: %s", httpURLConnection.getResponseCode(), faultString);
                }
            }
        } catch (IOException e) {
            // Timeouts are rethrown so the caller sees them; other I/O errors end the import with
            // a warning.
            if (e instanceof SocketTimeoutException) {
                throw e;
            } else
                log.warn("Error connecting to endpoint %s", e);
        } finally {
            // Closes whichever stream was opened, on success, error code or exception alike.
            if (stream != null)
                stream.close();
        }
    }

    /**
     * Content-Length is the message's character count, which equals its UTF-8 byte count because
     * the template and formatted days are ASCII.
     */
    private ConnectionInformation getConnectionInformation(String message, URL url) {
        return ConnectionInformation.builder()
                .connectionTimeOut(connectionTimeout)
                .readTimeOut(readTimeout)
                .doOutput(true)
                .url(url)
                .requestHeader("Content-Length", Integer.toString(message.length()))
                .requestHeader("charset", "utf-8")
                .requestHeader("Content-type", "application/soap+xml;charset=UTF-8").build();
    }

    /**
     * Only the date part of each boundary is sent, so a period starting or ending mid-day is sent
     * as that day alone, without its time of day.
     */
    private String getMessage() {

        return soapMessage
                .replace("START_DAY", dateFormat.format(period.getStartTime()))
                .replace("END_DAY", dateFormat.format(period.getEndTime()));
    }

    private void handleResponse(String response, String parameterId) {
        if (response.contains("<ObtenerMedidasConfirmadasResponse")) {
            // The element is found by text search and cut from its opening tag up to, but not
            // including, its closing tag, so the nested parser starts right at it.
            final String responseBody = response.substring(response.indexOf("<ObtenerMedidasConfirmadasResponse"));
            final String responseElement = responseBody.substring(0, responseBody.indexOf("</ObtenerMedidasConfirmadasResponse>"));
            try {
                // The nested parser gets the parameter id for its headers; its I/O errors are
                // logged and end this import.
                IOUtils.parse(new ByteArrayInputStream(responseElement.getBytes()), "soap.response", new UyUteConventionalXmlParser(parameterId), timeSeriesContentHandler);
            } catch (IOException e) {
                log.warn(e.getMessage());
            }
        } else {  // It's a error log it
            // Without the response element the body is taken as a fault; 10 is the length of
            // "<s:Reason>", so the reason starts just after that tag.
            final String reason = response.substring(response.indexOf("<s:Reason>") + 10, response.indexOf("</s:Reason>"));
            log.warn("Could not import data from UyUteConventional import. Reason: " + reason);
        }
    }

}
