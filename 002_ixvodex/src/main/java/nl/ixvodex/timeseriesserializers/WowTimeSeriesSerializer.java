/*
 * Sends the latest valid value of each time series to a web endpoint by HTTP POST, with one
 * request per location id. setProperties must supply AwsPin before serialize runs, or serialize
 * throws IllegalStateException. serialize first calls loadSiteParameters, which uses
 * setLastValidValue to move the content cursor to each series' last non-missing value and groups
 * the values by location into parameter-id-to-value maps that share one dateutc entry. Then, for
 * each location, getHttpURLConnection opens a POST connection, setRequestParameters writes the
 * body, and the response code is logged.
 */
package nl.ixvodex.timeseriesserializers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WowTimeSeriesSerializer implements ServerSerializer<TimeSeriesContent>, PropertiesConsumer {
    private static final Logger log = LogManager.getLogger();

    /**
     * The quoted literals put an encoded space and encoded colons straight into the text, so
     * 13:05:09 GMT on a day comes out as yyyy-MM-dd%2013%3A05%3A09 and needs no further URL
     * encoding.
     */
    private final FastDateFormat dateFormat = FastDateFormat.getInstance(
            "yyyy-MM-dd'%20'HH'%3A'mm'%3A'ss"
            , TimeZoneUtils.GMT
            , Locale.US
            , null
    );

    private int connectionTimeout = 3000;
    private int readTimeout = 3000;
    /**
     * -1 marks the pin as unset; serialize refuses to upload while it keeps this value.
     */
    private int awsPin = -1;
    private String softwareType = "FewsWowExport1.0";

    @Override
    public void serialize(final TimeSeriesContent content, URL url, final String username, final String password) throws Exception {
       if (url == null) {
            throw new IllegalArgumentException("url == null");
        }
        log.info("Starting WowTimeSeriesSerializer for URL " + url.toString());
        // The check comes after the URL null check and log line, so a missing pin is reported only
        // for a usable URL.
        if (awsPin == -1) {
            throw new IllegalStateException("AWSPin value not provided! Please set the AWSPin value using the properties configuration in the import module!");
        }
        final Authenticator PASS_AUTH = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username ,password==null? Clasz.chars.emptyArray() : password.toCharArray());
            }
        };

        HashMap<String,HashMap<String, String>> siteValues =new HashMap<String,HashMap<String, String>>();
        this.loadSiteParameters(content, siteValues);
        // Only a warning: the loop below then runs zero times and no request is sent.
        if (siteValues.isEmpty()) {
            log.warn("Could not find any site values to upload. Please check if configured timeseries contain data");
        }

        for (String siteId : siteValues.keySet()) {

             // Each site gets its own connection, because an HttpURLConnection carries a single
             // request.
             HttpURLConnection con = getHttpURLConnection(url);
            // Only this connection answers an authentication request with these credentials.
            con.setAuthenticator(PASS_AUTH);
            try {
                HashMap<String, String> siteParameters =siteValues.get(siteId);
                setRequestParameters(con, siteId, awsPin, softwareType, siteParameters);
                log.info("Start execution of WOW upload. URL=%s", con);
                // getOutputStream in setRequestParameters already opened the connection, so this
                // call has no further effect.
                con.connect();

                // Redirects are not followed, so a 3xx reply also ends up in the warning branch,
                // where the error stream may be null.
                int responseCode = con.getResponseCode();
                if (responseCode == 200) {
                    log.info("Successfully uploaded data for siteId %s.", siteId);
                } else {
                    log.warn("Invalid response code %d: %s."
                            ,responseCode
                            ,getErrorMessage(con.getErrorStream()));
                }
            } finally {
                // The finally block runs even when the request throws; the exception still leaves
                // serialize, so the remaining sites are not attempted.
                con.disconnect();
            }

        }


    }

    /**
     * Returns null when there is no error body or reading it fails; the result only feeds a log
     * message.
     */
    private static String getErrorMessage(InputStream errorStream) {
        if (errorStream == null) return null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(errorStream))) {
            return IOUtils.readAll(in);
        } catch (IOException e) {
            log.error("Error reading error response: " + e.getMessage());
            return null;
        }
    }

    private void loadSiteParameters(final TimeSeriesContent content, final HashMap<String, HashMap<String, String>> siteValues) {
        for (int seriesIndex = 0; seriesIndex < content.getTimeSeriesCount(); seriesIndex++) {
            content.setTimeSeriesIndex(seriesIndex);

            // A series that is empty or has only missing values is skipped before any site entry
            // is created for it.
            if (!this.setLastValidValue(content)) {
                continue;
            }

            TimeSeriesHeader header = content.getTimeSeriesHeader();
            String siteId = header.getLocationId();

            HashMap<String, String> siteParameterValues = siteValues.get(siteId);
            // The site map is created before the NaN check, so a site whose only value is NaN is
            // still posted, with just the base parameters.
            if (siteParameterValues == null) {
                siteParameterValues = new HashMap<String, String>();
                siteValues.put(siteId, siteParameterValues);
            }

            float value = content.getValue();
            if (!Float.isNaN(value)) {
                String pId = header.getParameterId();
                long siteTime = content.getTime();
                String siteDate = dateFormat.format(siteTime);

                // All series of one site share dateutc, and the last one written wins: values at
                // 12:00 and then 12:10 send 12:10 and log a warning.
                String tempTime = siteParameterValues.put("dateutc", siteDate);
                if (tempTime != null && !tempTime.equals(siteDate)) {
                    log.warn("Data values for siteId %s have different time stamps; %s, %s",siteId, tempTime, siteDate);
                }
                //replace null values and warn if pId duplicate was found
                if (siteParameterValues.put(pId, String.valueOf(value)) != null) {
                    log.warn("Found multiple values for siteId %s and parameterId %s!",siteId, pId);
                }
            }
        }
    }

    /**
     * Scans backward from the last time index and leaves the cursor on the first non-missing value
     * found; if all values are missing, it returns false with the cursor at index 0.
     */
    private boolean setLastValidValue(TimeSeriesContent content) {
        int lastTimeIndex = content.getContentTimeCount();
        if (lastTimeIndex == 0) return false;

        for (int i = lastTimeIndex -1; i > -1; --i) {
            content.setContentTimeIndex(i);
            if (!content.isValueMissing()) return true;
        }
        return false;
    }

    private static void setRequestParameters(HttpURLConnection con, String siteId, int awsPin, String softwareType, HashMap<String,String> siteValues) throws IOException {

        StringBuilder builder = new StringBuilder(10);

        String conUrl = con.getURL().toString();
        // The parameter string is sent as the request body, not appended to the URL.

        builder.append("siteid=");
        // siteId, keys and values are appended as they are, without encoding; only dateutc carries
        // pre-encoded characters.
        builder.append(siteId);
        builder.append('&');

        builder.append("siteAuthenticationKey=");
        builder.append(Integer.toString(awsPin));
        builder.append('&');

        builder.append("softwaretype=");
        builder.append(softwareType);


        // The order of the extra parameters follows HashMap iteration, not the order of the
        // series.
        for (String key: siteValues.keySet()) {
            builder.append('&');
            builder.append(key);
            builder.append('=');
            builder.append(siteValues.get(key));
        }

        //LOG CONNECTION STRING
        String parameters = builder.toString();
        // the authentication key is masked in the log
        String loggedParameters = parameters.replace("siteAuthenticationKey=" + awsPin, "siteAuthenticationKey=***");
        log.info("Executing URL command: %s%s",conUrl,loggedParameters);

        //Post the parameters to the URL
        try (OutputStream os = con.getOutputStream();
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
            writer.write(parameters);
            writer.flush();
        }
    }

    /**
     * setDoOutput(true) is required for getOutputStream to accept the POST body, and the timeouts
     * come from setProperties or the field defaults.
     */
    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(connectionTimeout);
        con.setReadTimeout(readTimeout);
        con.setDoOutput(true);
        con.setDoInput(true);
        con.setInstanceFollowRedirects(false);
        return con;
    }

    @Override
    public void setProperties(Properties properties) {
        // Keys that are absent fall back to the same defaults as the field initializers, so an
        // unset AwsPin keeps -1 and serialize fails fast.
        awsPin = properties.getInt("AwsPin",-1);
        readTimeout = properties.getInt("ReadTimeoutMillis",3000);
        connectionTimeout = properties.getInt("ConnectionTimeoutMillis",3000);
        softwareType = properties.getString("SoftwareType","FewsWowExport1.0");
    }
}
