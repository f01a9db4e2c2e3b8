/*
 * Imports time series over HTTP from a DigitalDelta web service, with one chain of page requests
 * per configured header. The setters must be called before parse; they supply the headers, the
 * period, an optional auth provider and a version property (v1 or v2). The version picks both the
 * query parameter names and the JSON reader. parse checks this configuration, builds a base URL
 * with start and end times, then for each header appends location and parameter to it. It then
 * follows the next-page URLs returned by DigitalDeltaV1JsonParser or DigitalDeltaV2JsonParser
 * until one returns null. Credentials go only to the base URL's protocol, host and port, and
 * redirects are not followed.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.io.auth.AuthProvider;
import nl.ixvodex.util.io.auth.AuthProviderConsumer;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DigitalDeltaTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer, AuthProviderConsumer, PropertiesConsumer {
  private static final Logger log = LogManager.getLogger();

  /**
   * The Z letter gives a numeric offset such as +0000; the JSON readers get the same pattern to
   * parse event times.
   */
  private static final String datePattern = "yyyy-MM-dd'T'HH:mm:ssZ";

  /**
   * Formats the period bounds in GMT with the US locale, so every request carries +0000 offsets.
   */
  public final FastDateFormat dateFormat = FastDateFormat.getInstance(datePattern, TimeZoneUtils.GMT, Locale.US, null);

  private Period period = null;
  private TimeSeriesHeader[] headers = null;

  private AuthProvider authProvider = null;

  /**
   * setProperties lowercases this; it defaults to v1.
   */
  private String version = "v1";

  @Override
  public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
    // At least one header is needed, because each header drives its own request chain.
    if (headers == null || headers.length == 0) {
      throw new Exception("No wanted parameters and locations found. Configure these in the id map of your import.");
    } 
    // Version and URL are checked before the period, so a mismatch is reported first.
    checkVersionAndUrlCompatibility(url);
    
    // A period must be set; when none is set, the import stops with an exception.
    if (period == null)
    {
      long now = System.currentTimeMillis();
      // one hour before now
      period = new Period(now - 3600000L, now);
      throw new Exception("No time period defined. Configure this in your import.");
    }
    String baseUrl = getBaseUrl(url);
    JsonFactory factory = new JsonFactory();
    // One JsonFactory serves all headers, which are processed in order. A failure that
    // parseTimeSeries logs for one header does not stop the next header.
    for (TimeSeriesHeader header : headers) {
      parseTimeSeries(header, baseUrl, factory, contentHandler, authProvider);
    }
  }

  private void checkVersionAndUrlCompatibility(URL url) throws Exception {
    // v1 requires "/1.0/" in the URL and v2 requires "/2.0/"; any other version passes here and is
    // rejected by getBaseUrl.
    if (("v1".equals(version) && !url.toString().contains("/1.0/"))
           || ("v2".equals(version) && !url.toString().contains("/2.0/"))) {
      throw new Exception("Config.Error: the configured url does not match with the configured version. " +
                "Please check your configuration.");
    }
  }

  private String getBaseUrl(URL url) throws Exception {
    String baseUrl = url.toString();

    // Makes the URL end in '?' or '&' so the time parameters can be appended. For example,
    // ".../1.0/obs" becomes ".../1.0/obs?" and ".../obs?a=1" becomes ".../obs?a=1&".
    if (!baseUrl.contains("?")) {
      baseUrl = baseUrl + "?";
    } else if (baseUrl.charAt(baseUrl.length() - 1) != '&') {
      baseUrl = baseUrl + "&";
    }

    Date startDate = period.getStartDate();
    Date endDate = period.getEndDate();

    // Formatted times contain '+' and ':', which URLEncoder turns into %2B and %3A; without
    // encoding, a '+' in a query would be read as a space.
    String encodedStartDate = dateFormat.format(startDate);
    String encodedEndDate = dateFormat.format(endDate);
    String startParam = "startTime=";
    String endParam = "&endTime=";

    // v1 names the bounds start and end, while v2 names them startTime and endTime.
    if (version.equals("v1")) {
      startParam = "start=";
      endParam = "&end=";
    } else if (!version.equals("v2")) {
      throw new Exception("Config.Error: Unsupported version of DigitalDelta import. " +
              "Please check your configuration, version should be v1 or v2.");
    }

    String urlWithStartTime = baseUrl + startParam + URLEncoder.encode(encodedStartDate, StandardCharsets.UTF_8);

    String urlWithStartAndEndTime = urlWithStartTime + endParam + URLEncoder.encode(encodedEndDate, StandardCharsets.UTF_8);

    return urlWithStartAndEndTime;
  }

  private void parseTimeSeries(TimeSeriesHeader header, String baseUrl, JsonFactory factory, TimeSeriesContentHandler contentHandler, AuthProvider authProvider) throws Exception {
    // The header is set once, so every page adds values to the same series.
    contentHandler.setTimeSeriesHeader(header);
    String requestUrl = null;
    // The base URL already ends in a query, so location and parameter are appended with '&'. v1
    // calls the parameter observationType, and v2 calls it observationTypeId.
    if (this.version.equals("v1")) {
      requestUrl = String.format("%s&locationCode=%s&observationType=%s", baseUrl, URLEncoder.encode(header.getLocationId(), StandardCharsets.UTF_8), URLEncoder.encode(header.getParameterId(), StandardCharsets.UTF_8));
    } else {
      requestUrl = String.format("%s&locationCode=%s&observationTypeId=%s", baseUrl, URLEncoder.encode(header.getLocationId(), StandardCharsets.UTF_8), URLEncoder.encode(header.getParameterId(), StandardCharsets.UTF_8));
    }

    // Each pass reads one page; the reader returns the next-page URL, or null, which ends the
    // loop.
    while (requestUrl != null) {
      // The auth provider is passed only when the page URL has the base URL's origin, so a next
      // link to another host gets no credentials.
      try (InputStream inputStream = getInputStream(requestUrl, isSameOrigin(requestUrl, baseUrl) ? authProvider : null)) {
        if (this.version.equals("v1")) {
          requestUrl = DigitalDeltaV1JsonParser.readV1Events(factory, contentHandler, inputStream, DigitalDeltaTimeSeriesServerParser.datePattern);
        } else {
          requestUrl = DigitalDeltaV2JsonParser.readV2Events(factory, contentHandler, inputStream, DigitalDeltaTimeSeriesServerParser.datePattern, header);
        }
      } catch (UnknownHostException e) {
        throw new IOException(String.format("Unable to connect to host at URL %s: %s", baseUrl, e.getMessage()));
      } catch (JsonParseException e) {
        // requestUrl still holds the page that failed, because the assignment inside the try did
        // not complete.
        throw new IOException(String.format("Invalid json found at URL %s: %s", requestUrl, e.getMessage()));
      } catch (IOException e) {
        // Other I/O failures, including non-200 responses, end only this header's import; values
        // from earlier pages were already passed to the handler.
        log.warn("Failed to import data for location {}, parameter {}, URL {}, message {}", header.getLocationId(), header.getParameterId(), requestUrl, e.getMessage());
        return;
      }
    }
  }

  private static boolean isSameOrigin(String requestUrl, String baseUrl) {
    try {
      URL request = new URL(requestUrl);
      URL base = new URL(baseUrl);
      int requestPort = request.getPort() == -1 ? request.getDefaultPort() : request.getPort();
      int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
      return request.getProtocol().equalsIgnoreCase(base.getProtocol())
          && request.getHost().equalsIgnoreCase(base.getHost())
          && requestPort == basePort;
    } catch (MalformedURLException e) {
      // An unparsable URL counts as another origin, so no credentials are sent with it.
      return false;
    }
  }

  private static InputStream getInputStream(String url, AuthProvider authProvider) throws Exception {
    URL baseUrl;
    try {
      baseUrl = new URL(url);
    } catch (MalformedURLException e) {
      throw new IOException(String.format("Invalid request URL %s: %s", url, e.getMessage()));
    }

    HttpURLConnection connection = (HttpURLConnection) baseUrl.openConnection();
    // Redirects are not followed, so a 3xx answer fails the 200 check below instead of carrying
    // the auth header elsewhere.
    connection.setInstanceFollowRedirects(false);

    if (authProvider != null) {
      // The provider supplies both the header name and its value.
      connection.setRequestProperty(authProvider.getAuthorizationKey(), authProvider.getAuthorizationValue());
    }

    int responseCode = connection.getResponseCode();
    // Any status other than 200 becomes an IOException, which parseTimeSeries logs before stopping
    // that header.
    if (responseCode != 200) {
      throw new IOException(String.format("Invalid response code %d: %s.", responseCode, connection.getResponseMessage()));
    }

    return connection.getInputStream();
  }

  private static String getAccessTokenFromResponse(String response) {
    for (String s : TextUtils.split(response.substring(1, response.length() - 1), ',')) {
      if (s.contains("access_token")) {
        String[] tokens = TextUtils.split(s, ':', '"');
        if (tokens.length > 1) {
          return TextUtils.removeCharacters(tokens[1], new char[] {'"'});
        }
      }
    }

    return null;
  }

  @Override
  public void setPeriod(Period period) {
    this.period = period;
  }

  @Override
  public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
    this.headers = headers;
  }

  @Override
  public void setAuthTokenProvider(AuthProvider authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public void setProperties(Properties properties) {
    // Lowercased so that "V2" is accepted; when the property is absent, v1 is used.
    this.version = properties.getString("version", "v1").toLowerCase();
  }
}
