// Stand-in for the host library's ServerParserUtil: opens HTTP connections for server parsers as a
// ConnectionInformation describes them, writes request bodies and hands back response streams.
package nl.ixvodex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ServerParserUtil {
    public enum RequestMethod {
        GET, POST
    }

    private ServerParserUtil() {
    }

    /**
     * Opens (but does not yet connect) an HTTP connection with the method, timeouts, request headers and
     * input/output settings of the connection information.
     */
    public static HttpURLConnection getHttpURLConnection(RequestMethod requestMethod, ConnectionInformation connectionInformation) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(connectionInformation.getUrlString()).openConnection();
        connection.setRequestMethod(requestMethod.name());
        if (connectionInformation.getConnectionTimeOut() > 0) connection.setConnectTimeout(connectionInformation.getConnectionTimeOut());
        if (connectionInformation.getReadTimeOut() > 0) connection.setReadTimeout(connectionInformation.getReadTimeOut());
        connection.setDoInput(connectionInformation.isDoInput());
        connection.setDoOutput(connectionInformation.isDoOutput());
        for (Map.Entry<String, String> header : connectionInformation.getRequestHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /**
     * Sends the request and returns the response body; a response code of 400 or more throws an IOException.
     */
    public static InputStream getInputStream(RequestMethod requestMethod, ConnectionInformation connectionInformation) throws IOException {
        return getHttpURLConnection(requestMethod, connectionInformation).getInputStream();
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
