// Stand-in for the host library's ConnectionInformation: what ServerParserUtil needs to open an HTTP connection
// (URL, timeouts, request headers, input/output), made with a reusable builder.
package nl.ixvodex.util;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ConnectionInformation {
    private final String urlString;
    private final int connectionTimeOut;
    private final int readTimeOut;
    private final boolean doInput;
    private final boolean doOutput;
    private final Map<String, String> requestHeaders;

    private ConnectionInformation(Builder builder) {
        urlString = builder.urlString;
        connectionTimeOut = builder.connectionTimeOut;
        readTimeOut = builder.readTimeOut;
        doInput = builder.doInput;
        doOutput = builder.doOutput;
        requestHeaders = new LinkedHashMap<>(builder.requestHeaders);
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

    public boolean isDoInput() {
        return doInput;
    }

    public boolean isDoOutput() {
        return doOutput;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /** Can be used for several connections: build() takes a copy of what is set so far. */
    public static final class Builder {
        private String urlString = null;
        private int connectionTimeOut = 0;
        private int readTimeOut = 0;
        private boolean doInput = true;
        private boolean doOutput = false;
        private final Map<String, String> requestHeaders = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder urlString(String urlString) {
            this.urlString = urlString;
            return this;
        }

        public Builder url(URL url) {
            this.urlString = url.toExternalForm();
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

        public Builder doInput(boolean doInput) {
            this.doInput = doInput;
            return this;
        }

        public Builder doOutput(boolean doOutput) {
            this.doOutput = doOutput;
            return this;
        }

        /** Sets a request header; setting the same name again replaces its value. */
        public Builder requestHeader(String name, String value) {
            requestHeaders.put(name, value);
            return this;
        }

        public ConnectionInformation build() {
            if (urlString == null) throw new IllegalStateException("No url set");
            return new ConnectionInformation(this);
        }
    }
}
