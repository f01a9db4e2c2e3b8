package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for the session lifecycle: startSession, then loginByToken, then requests sending
 * the cookie sessionID, then logout. Every call builds its own HttpClient.
 */
public final class ItaipuImportUtil {
    private static final Logger log = LogManager.getLogger();
    private ItaipuImportUtil() {
    }

    /**
     * Login to the API.
     * @param baseUrl The base url of the server.
     * @param session The sessionId for the session just created.
     * @param token The token to use for login.
     * @throws IOException When unable to complete login.
     */
    public static void login(String baseUrl, String session, String token, long timeOutMillis) throws URISyntaxException, IOException, InterruptedException {
        // Only connection setup is bounded; the request sets no timeout, so the wait for the
        // response is not limited.
        final HttpClient httpClient =
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofMillis(timeOutMillis))
                        .build();

        final String loginUrl = baseUrl + "/loginByToken";
        log.debug("logging in with token url:\n%s", loginUrl);
        // At login the session id travels in the request body, while all later calls send it as a
        // cookie.
        final JsonStringEncoder json = JsonStringEncoder.getInstance();
        final String requestBody = "{\"loginByTokenDTO\": {\"token\": \"" + new String(json.quoteAsString(String.valueOf(token)))
                + "\", \"sessionID\": \"" + new String(json.quoteAsString(session)) + "\"}}";
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(loginUrl))
                .header ("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();
        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success. Other codes are logged with their body and thrown as an
        // unchecked IllegalStateException, which the IOException in the signature does not cover.
        if (response.statusCode() != 200) {
            log.warn("Failed to login with the url %s. Response code was: %d with message:\n%s", loginUrl, response.statusCode(), response.body());
            throw new IllegalStateException("Failed to login to API");
        }
    }

    /**
     * Logout from the API.
     * @param baseUrl The base url of the server.
     * @param sessionId The sessionId of the session to logout of.
     * @throws IOException When unable to complete logout.
     */
    public static void logout(String baseUrl, String sessionId, long timeOutMillis) throws URISyntaxException, IOException, InterruptedException {
        // Logout is a GET request that identifies the session only by its cookie.
        final String logoutUrl = baseUrl + "/logout";
        log.debug("logging out with url:\n%s", logoutUrl);
        final HttpClient httpClient =
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofMillis(timeOutMillis))
                        .build();
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(logoutUrl))
                .header ("Cookie", "sessionID=" + sessionId)
                .GET()
                .build();
        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 204 counts as success, so a 200 is treated as a failure. Callers run this in
        // finally blocks, so a failure here replaces an earlier exception.
        if (response.statusCode() != 204) {
            log.warn("Failed to logout with url %s. Response code was: %d with message:\n%s", logoutUrl, response.statusCode(), response.body());
            throw new IllegalStateException("Failed to logout with API");
        }
    }

    /**
     * Get a session from the API.
     * @param baseUrl The base url of the server.
     * @param timeOutMillis The time out in milliseconds.
     * @return The session id.
     * @throws IOException When unable to get a session.
     */
    public static String getSession(String baseUrl, long timeOutMillis) throws URISyntaxException, IOException, InterruptedException {
        final HttpClient httpClient =
                HttpClient.newBuilder()
                        .connectTimeout(Duration.ofMillis(timeOutMillis))
                        .build();

        final String startSessionUrl = baseUrl + "/startSession";
        log.debug("Getting session with url:\n%s", startSessionUrl);
        final HttpRequest request = HttpRequest.newBuilder()
                .uri(new URI(startSessionUrl))
                .GET()
                .build();
        final HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            log.warn("Failed to get the session from the url %s. Response code was: %d with message:\n%s", startSessionUrl, response.statusCode(), response.body());
            throw new IllegalStateException("Failed to get session from API");
        }
        // The whole response body is taken verbatim as the session id and later placed in the
        // cookie, including any quotes or whitespace.
        return response.body();
    }

    /**
     * Open an input stream from the server.
     * @param requestUrl The full request url.
     * @param session The session to use for connecting to the server.
     * @param readTimeoutMillis Data read timeout in milliseconds.
     * @param connectTimeoutMillis Connection timeout in milliseconds.
     * @return The response input stream from the server.
     * @throws Exception When unable to open an input stream. This could be due to incorrect url, connection issues, session issues.
     */
    public static InputStream getInputStream(String requestUrl, String session, int readTimeoutMillis, int connectTimeoutMillis) throws Exception {
        final URL forecastUrl;
        try {
            forecastUrl = new URL(requestUrl);
        } catch (MalformedURLException e) {
            log.error("Invalid request URL %s: %s", requestUrl, e.getMessage());
            // Logged and rethrown as IOException so callers can handle it like other IO errors.
            throw new IOException(String.format("Invalid request URL %s: %s", requestUrl, e.getMessage()));
        }
        final HttpURLConnection httpConnection;
        // A URL that is not http or https makes this cast throw ClassCastException.
        httpConnection = (HttpURLConnection) forecastUrl.openConnection();
        httpConnection.setRequestMethod("GET");
        httpConnection.setRequestProperty("accept", "application/json");
        httpConnection.setRequestProperty("Cookie", "sessionID=" + session);
        httpConnection.setReadTimeout(readTimeoutMillis);
        httpConnection.setConnectTimeout(connectTimeoutMillis);
        // This call sends the request, so the method, headers and timeouts must all be set before
        // it.
        final int responseCode = httpConnection.getResponseCode();
        if (responseCode != 200) {
            throw new IOException(String.format("Invalid response code while downloading data  %d: %s.",
                    responseCode, httpConnection.getResponseMessage()));
        }
        // The caller owns the stream and must close it.
        return httpConnection.getInputStream();
    }

}
