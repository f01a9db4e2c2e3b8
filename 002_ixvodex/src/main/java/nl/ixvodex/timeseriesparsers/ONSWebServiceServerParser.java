/*
 * Downloads time series from a web service and passes them to a TimeSeriesContentHandler. The
 * setters first supply the period, the headers and the properties; parse reads all of them. parse
 * gets a bearer token by posting the credentials to tokenUrl, then builds one query URL for each
 * batch of locations and each parameter. It fetches each URL and hands the JSON to a new
 * ONSWebServiceJsonParser that shares the content handler. If the token step fails, the import
 * ends with a warning. An unknown host or invalid JSON aborts with an IOException, and any other
 * IOException on a URL is logged before the next URL is tried.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.commons.collections4.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ONSWebServiceServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer {

  private static final Logger log = LogManager.getLogger();
  /**
   * Formats the period bounds for the query string; parse replaces its time zone with the
   * handler's default.
   */
  private final FastDateFormat urlDateFormat = FastDateFormat.getInstance("dd/MM/yyyy", TimeZoneUtils.GMT, Locale.US, null);
  private TimeSeriesContentHandler contentHandler = null;
  private Period period = null;
  private TimeSeriesHeader[] headers = null;
  private String qualidadeDado = null;
  private boolean grandezas;
  private String furoTemporal;
  private String tokenUrl;
  /**
   * Starts at 1, but setProperties overwrites it, using 20 when the property is absent.
   */
  private int locationBatchSize = 1;

  @Override
  public void setPeriod(final Period period) {
    this.period = period;
  }

  @Override
  public void setTimeSeriesHeaders(final TimeSeriesHeader[] headers) {
    this.headers = ObjectUtils.unsafe(headers);
  }

  /**
   * QD and tokenUrl are required, and a missing one throws IllegalArgumentException before any
   * later field is set. addParamToUrl defaults to true. It chooses between Grandeza plus
   * IDPostoReservatorio and IDEstacaoMeteo in the URLs, and is passed on as the JSON parser's
   * grandezas flag.
   */
  public void setProperties(final Properties properties) {
    if (properties.getString("QD", null) == null) {
      throw new IllegalArgumentException("Cannot import data from ONSWebService. Reason: property QD must be configured.");
    }
    qualidadeDado = properties.getString("QD");
    if (properties.getString("tokenUrl", null) == null) {
      throw new IllegalArgumentException("Cannot import data from ONSWebService. Reason: property tokenUrl must be configured.");
    }
    tokenUrl = properties.getString("tokenUrl");
    grandezas = properties.getBool("addParamToUrl", true);
    furoTemporal = properties.getString("furoTemporal", null);
    locationBatchSize = properties.getInt("locationBatchSize", 20);
  }

  @Override
  public void parse(URL url, String username, String password, final TimeSeriesContentHandler contentHandler) throws Exception {
    if (headers.length == 0) {
      log.warn("No time series found for ONSWebService");
      return;
    }
    this.contentHandler = contentHandler;
    urlDateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());

    String tokenResponse = getToken(username, password);
    if (tokenResponse == null) {
      log.warn("Unable to retrieve auth token for ONSWebServiceImport.");
      return;
    }
    // A null result means the helper has already logged a warning.
    String accessToken = extractTokenFromResponseBody(tokenResponse);
    if (accessToken == null) {
      return;
    }

    // List of purposes (locations)
    List<List<String>> purposeListOfLists = ListUtils.partition(Arrays.stream(headers).map(TimeSeriesHeader::getLocationId).distinct().collect(Collectors.toList()), locationBatchSize);
    // Set of parameters
    Set<String> parameterIds = Arrays.stream(headers).map(TimeSeriesHeader::getParameterId).collect(Collectors.toSet());

    String startDate = this.urlDateFormat.format(this.period.getStartDate());
    String endDate = this.urlDateFormat.format(this.period.getEndDate());
    // Only the first header's time step decides the aggregation for every request: exactly one
    // hour gives "HO", and any other step gives "DI".
    String timeAggregation = headers[0].getTimeStep().getStepMillis() == TimeUnit.HOURS.toMillis(1) ? "HO" : "DI";

    // Keyed by the full URL, so each response can be matched to the parameter it was requested
    // for.
    Map<String, String> urlToParameterIdMap = new HashMap<>();
    for (List<String> purposes : purposeListOfLists) {
      parameterIds.forEach(parameterId -> {
        StringBuilder urlStringBuilder = new StringBuilder(400);
        // The base URL is used as a prefix with no separator added, so the configured URL must end
        // where the first query parameter can follow.
        urlStringBuilder.append(url)
          .append("DataInicialMedicao=").append(startDate).append("&DataFinalMedicao=").append(endDate)
          .append("&QualidadeDado=").append(qualidadeDado)
          .append("&AgregacaoTemporal=").append(timeAggregation);
        if (furoTemporal != null) {
          urlStringBuilder.append("&FuroTemporal=").append(furoTemporal);
        }

        if(grandezas) {
          urlStringBuilder.append("&Grandeza=").append(parameterId)
          .append("&IDPostoReservatorio=");
        }
        else {
          urlStringBuilder.append("&IDEstacaoMeteo=");
        }
        // Remaining URL
        urlStringBuilder.append(String.join(",", purposes));
        urlToParameterIdMap.put(urlStringBuilder.toString(), parameterId);
      });
    }

    // A single builder is reused for every request; only its URL changes inside the loop.
    ConnectionInformation.Builder connectionInformationBuilder = getConnectionInformation(accessToken);
    JsonFactory jsonfactory = new JsonFactory();

    // HashMap key order is unspecified, so requests don't follow batch or parameter order.
    for (String inputUrl : urlToParameterIdMap.keySet()) {
      log.debug("Importing data from url: %s", inputUrl);
      connectionInformationBuilder.urlString(inputUrl);
      try (InputStream is = ServerParserUtil.getInputStream(ServerParserUtil.RequestMethod.GET, connectionInformationBuilder.build())) {
        handleResponse(jsonfactory, is, urlToParameterIdMap.get(inputUrl));
      } catch (UnknownHostException e) {
        throw new IOException(String.format("Unable to connect to host at URL %s: %s", inputUrl, e.getMessage()));
      } catch (JsonParseException e) {
        throw new IOException(String.format("Invalid json found at URL %s: %s", inputUrl, e.getMessage()));
      } catch (IOException e) {
        log.warn("Failed to import data for parameter %s, URL %s, message %s", urlToParameterIdMap.get(inputUrl), inputUrl, e.getMessage());
      }
    }
  }

  /**
   * Every request carries the same JSON accept header and bearer token, the fixed Pagina "0" and
   * Quantidade "10" headers, and 15000 ms read and connect timeouts.
   */
  private ConnectionInformation.Builder getConnectionInformation(String accessToken) {
    return ConnectionInformation.builder()
      .requestHeader("accept", "application/json")
      .requestHeader("Authorization", "Bearer " + accessToken)
      .requestHeader("Pagina", "0")
      .requestHeader("Quantidade", "10")
      .readTimeOut(15000)
      .connectionTimeOut(15000);
  }

  /**
   * Cuts the token out by position instead of parsing JSON. It drops the length of the fixed
   * prefix and the last character, then keeps everything up to the next quote. The body must
   * therefore start with exactly that prefix, and any failure, such as a short body or no closing
   * quote, gives null after a warning.
   */
  private static String extractTokenFromResponseBody(String tokenResponse) {
    try {
      tokenResponse = tokenResponse.substring("{\"access_token\":\"".length(), tokenResponse.length() - 1);
      return tokenResponse.substring(0, tokenResponse.indexOf("\""));
    } catch (Exception e) {
      log.warn("Invalid token auth token for ONSWebServiceImport.");
      return null;
    }
  }

  /**
   * A new JSON parser is made for each response, so its header cache only covers that one URL.
   */
  private void handleResponse(JsonFactory jsonfactory, InputStream is, String parameterId) throws IOException {
    ONSWebServiceJsonParser parser = new ONSWebServiceJsonParser(parameterId, grandezas);
    parser.parse(jsonfactory, is, contentHandler);
  }

  /**
   * Posts the credentials as a form-encoded body, with keys and values URL-encoded in UTF-8. A
   * status below 300 returns the raw body. Any other status, or an IOException, returns null after
   * a debug log.
   */
  private String getToken(String username, String password) {

    Map<String, String> parameters = new HashMap<>();
    parameters.put("client_id", "YOUR_CLIENT_ID");
    parameters.put("password", password);
    parameters.put("grant_type", "password");
    parameters.put("username", username);

    StringBuilder urlEncodedParameters = new StringBuilder(400);
    boolean firstParameter = true;
    for (Map.Entry<String, String> parameter : parameters.entrySet()) {
      if (firstParameter) {
        firstParameter = false;
      } else {
        urlEncodedParameters.append("&");
      }
      urlEncodedParameters.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8));
      urlEncodedParameters.append("=");
      urlEncodedParameters.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
    }

    HttpClient httpClient = HttpClient.newHttpClient();
    HttpRequest request = HttpRequest.newBuilder()
      .uri(URI.create(tokenUrl))
      .POST(HttpRequest.BodyPublishers.ofString(urlEncodedParameters.toString()))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .header("Origin", "https://apis.ons.org.br")
      .build();
    HttpResponse<String> response;
    try {
      if ((response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())).statusCode() < 300) {
        return response.body();
      }
      log.debug("Token response code: %s. Message: %s", response.statusCode(), response.body());
      return null;

    } catch (IOException e) {
      log.debug(e.getMessage());
      return null;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before turning the interruption into the unchecked
      // Interruption.
      Thread.currentThread().interrupt();
      throw new Interruption();
    }
  }
}
