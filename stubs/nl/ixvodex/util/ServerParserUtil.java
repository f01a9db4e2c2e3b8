// Stand-in for the host library's ServerParserUtil: opens HTTP connections for server parsers.
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ServerParserUtil {
    public enum RequestMethod {
        GET, POST
    }

    private ServerParserUtil() {
    }

    /**
     * Sends the request and returns the response body; an HTTP error status throws an IOException.
     */
    public static InputStream getInputStream(RequestMethod requestMethod, ConnectionInformation connectionInformation) throws IOException {
        return getHttpURLConnection(requestMethod, connectionInformation).getInputStream();
    }

    public static InputStream getInputStream(RequestMethod requestMethod, String url) throws IOException {
        return getInputStream(requestMethod, ConnectionInformation.builder().urlString(url).build());
    }

    /**
     * A connection with the method, time-outs (0: none), request headers and input/output settings, not yet sent;
     * a POST always has output.
     */
    public static HttpURLConnection getHttpURLConnection(RequestMethod requestMethod, ConnectionInformation connectionInformation) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(connectionInformation.getUrlString()).openConnection();
        connection.setRequestMethod(requestMethod.name());
        connection.setConnectTimeout(connectionInformation.getConnectionTimeOut());
        connection.setReadTimeout(connectionInformation.getReadTimeOut());
        connection.setDoInput(connectionInformation.isDoInput());
        connection.setDoOutput(connectionInformation.isDoOutput() || requestMethod == RequestMethod.POST);
        for (Map.Entry<String, String> header : connectionInformation.getRequestHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * Writes the message as UTF-8 request body.
     */
    public static void writeMessageToOutputStream(HttpURLConnection connection, String message) throws IOException {
        try (OutputStream out = connection.getOutputStream()) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
    }
}
