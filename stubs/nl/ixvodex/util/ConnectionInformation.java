// Stand-in for the host library's ConnectionInformation: what ServerParserUtil needs to open an HTTP
// connection (URL, time-outs, request headers).
package nl.ixvodex.util;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectionInformation {
    private final String urlString;
    private final int connectionTimeOut;
    private final int readTimeOut;
    private final Map<String, String> requestHeaders;

    private ConnectionInformation(Builder builder) {
        urlString = builder.urlString;
        connectionTimeOut = builder.connectionTimeOut;
        readTimeOut = builder.readTimeOut;
        requestHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(builder.requestHeaders));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrlString() {
        return urlString;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public static final class Builder {
        private String urlString = null;
        private int connectionTimeOut = 0;
        private int readTimeOut = 0;
        private final Map<String, String> requestHeaders = new LinkedHashMap<>();

        public Builder urlString(String urlString) {
            this.urlString = urlString;
            return this;
        }

        public Builder url(URL url) {
            this.urlString = url.toString();
            return this;
        }

        public Builder connectionTimeOut(int connectionTimeOut) {
            this.connectionTimeOut = connectionTimeOut;
            return this;
        }

        public Builder readTimeOut(int readTimeOut) {
            this.readTimeOut = readTimeOut;
            return this;
        }

        public Builder requestHeader(String key, String value) {
            requestHeaders.put(key, value);
            return this;
        }

        public ConnectionInformation build() {
            return new ConnectionInformation(this);
        }
    }
}
