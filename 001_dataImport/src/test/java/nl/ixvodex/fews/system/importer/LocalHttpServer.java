/*
 * A JDK HttpServer on a free loopback port is started by the constructor. Its single handler at
 * "/" records each request in a list, then looks up the registered answer by URI prefix and sends
 * its status, body and optional Content-Type, or 404 with no body when no prefix matches. Tests
 * register answers with answer before running the parser, build addresses with url, and inspect
 * getRequests afterwards. The request list is locked because the handler runs on the server's
 * threads.
 */
package nl.ixvodex.fews.system.importer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Plays a server for the server parsers' tests: a local HTTP server on 127.0.0.1 that answers each request
 * whose path (and query) starts with a registered prefix with the registered body, and records every request.
 */
public final class LocalHttpServer implements AutoCloseable {

    /** A request as it came in. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String uri, Map<String, String> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Matches the name ignoring case, as HTTP header names are case-insensitive and the stored
         * key may differ in case from the one asked for; null when absent.
         */
        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, Object[]> answers = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] in;
            try (InputStream body = exchange.getRequestBody()) {
                in = body.readAllBytes();
            }
            Map<String, String> headers = new LinkedHashMap<>();
            // A header sent several times becomes one value joined with commas.
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            String uri = exchange.getRequestURI().toString();
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), uri, headers, new String(in, StandardCharsets.UTF_8)));
            }
            Object[] answer = null;
            // There is no break: every matching prefix is checked, so the last match in map order
            // wins, e.g. with "/api/" then "/api/x" registered, "/api/x?a=1" gets the second
            // answer.
            for (Map.Entry<String, Object[]> e : answers.entrySet()) {
                if (uri.startsWith(e.getKey())) answer = e.getValue();
            }
            int status = answer == null ? 404 : (Integer) answer[0];
            byte[] out = answer == null ? new byte[0] : (byte[]) answer[1];
            if (answer != null && answer[2] != null) exchange.getResponseHeaders().add("Content-Type", (String) answer[2]);
            // A length of -1 sends no body at all, whereas 0 would announce a chunked body.
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
    }

    /** Answers requests whose path and query start with the prefix; of several matching prefixes the last registered wins. */
    public LocalHttpServer answer(String prefix, int status, byte[] body, String contentType) {
        answers.put(prefix, new Object[]{status, body, contentType});
        return this;
    }

    public LocalHttpServer answer(String prefix, String body) {
        return answer(prefix, 200, body.getBytes(StandardCharsets.UTF_8), null);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
