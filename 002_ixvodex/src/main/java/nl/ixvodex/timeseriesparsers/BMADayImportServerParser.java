/*
 * For each distinct location id among the configured headers, GETs the base URL joined to that id.
 * The request uses HTTP Basic authentication, and each JSON reply goes to a BMAImportJsonParser
 * built with true. setTimeSeriesHeaders must be called before parse.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import nl.ixvodex.util.ConnectionInformation;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BMADayImportServerParser implements ServerParser<TimeSeriesContentHandler>, BackupServerUrlConsumer,
    TimeSeriesHeadersConsumer {

  private static final Logger log = LogManager.getLogger();
  private TimeSeriesHeader[] timeSeriesHeaders = null;
  private int timeout = 10000;

  @Override public void parse(URL url, String login, String password, TimeSeriesContentHandler handler) throws Exception {

    // distinct means a location configured with several parameters is fetched only once.
    List<String> locationIds = Arrays.stream(timeSeriesHeaders).map(TimeSeriesHeader::getLocationId).distinct().collect(Collectors.toList());
    final ConnectionInformation.Builder connectionInformation = getConnectionInformation(login, password);
    for (String locationId : locationIds) {
      // The base URL's text and the id are joined with nothing in between, so the base must carry
      // any trailing separator. The one builder is reused, and each build takes the current URL.
      connectionInformation.urlString(url + locationId);
      try (InputStream is = ServerParserUtil.getInputStream(ServerParserUtil.RequestMethod.GET, connectionInformation.build())) {
        handleResponse(is, handler);
      } catch (UnknownHostException e) {
        throw new IOException(String.format("Unable to connect to host at URL %s: %s", url, e.getMessage()));
      } catch (JsonParseException e) {
        throw new IOException(String.format("Invalid json found at URL %s: %s", url, e.getMessage()));
      } catch (IOException e1) {
        log.warn("Failed to import data for URL {}, message {}", url, e1.getMessage());
      }
    }
  }

  private ConnectionInformation.Builder getConnectionInformation(String login, String password) {
    // Encodes "login:password" as Base64 for the Basic Authorization header; the bytes use the
    // platform default charset.
    String s = login + ":" + password;
    byte[] bytes = s.getBytes();
    return ConnectionInformation.builder().connectionTimeOut(timeout).readTimeOut(timeout).requestHeader("Authorization", "Basic " + Base64
        .getEncoder().encodeToString(bytes));
  }

  private static void handleResponse(InputStream is, TimeSeriesContentHandler handler) throws IOException {
    // A new JsonFactory is built for every response.
    new BMAImportJsonParser(true).parse(new JsonFactory(), is, handler);
  }

  @Override
  public void setBackupServerUrls(URL[] urls) {
  }

  @Override
  public void setConnectionTimeout(int timeout) {
    // Used for both connect and read timeouts, in milliseconds, with no lower bound.
    this.timeout = timeout;
  }

  @Override
  public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
    this.timeSeriesHeaders = ObjectUtils.unsafe(timeSeriesHeaders);
  }
}
