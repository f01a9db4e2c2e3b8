/*
 * Runs the Digital Delta server parser against local HTTP servers. The tests check paging, that
 * credentials are withheld from other origins, redirect handling, the v1 and v2 query layouts, and
 * the encoding of ids. Every run except the last shares one header, one period and one set of
 * credentials through args().
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import nl.ixvodex.fews.system.importer.LocalHttpServer;
import nl.ixvodex.fews.system.importer.LocalHttpServer.Request;

import org.junit.Test;

public class DigitalDeltaTimeSeriesServerParserTest {
    /**
     * These options are shared by the runs built with args(): one location/parameter pair, a
     * one-day period, and credentials.
     */
    private static final String[] OPTIONS = {"--header", "L1,WATHTE", "--period", "2021-01-01,2021-01-02", "--user", "u", "--password", "pw"};
    /**
     * This is the encoded period start plus the start of the next parameter name. "start"+TIMES
     * gives start=...&end and "startTime"+TIMES+"Time" gives startTime=...&endTime, so one
     * constant serves both the v1 and v2 query checks. Colons are sent as %3A and the plus sign as
     * %2B.
     */
    private static final String TIMES = "=2021-01-01T00%3A00%3A00%2B0000&end";

    /**
     * Builds the argument array in a fixed order: parser name, then url, then OPTIONS, then
     * extras. With OPTIONS holding 10 entries and no extras, the array has 12 slots.
     */
    private static String[] args(String url, String... more) {
        String[] res = new String[2 + OPTIONS.length + more.length];
        res[0] = "DigitalDeltaTimeSeriesServerParser";
        res[1] = url;
        System.arraycopy(OPTIONS, 0, res, 2, OPTIONS.length);
        System.arraycopy(more, 0, res, 2 + OPTIONS.length, more.length);
        return res;
    }

    /**
     * The three pages are linked through paging.next and the last one ends with null. All three
     * points must come out as one series in page order.
     */
    @Test
    public void v1FollowsNextPagesAndSendsCredentialsOnlyToSameOrigin() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/dd/1.0/ts?", "{\"results\":[{\"events\":[{\"timeStamp\":\"2021-01-01T00:00:00Z\",\"value\":1.5}]}],"
                    + "\"paging\":{\"next\":\"" + server.url("/dd/1.0/p2") + "\"}}");
            // This next link points to the same port but names the host localhost instead of
            // 127.0.0.1. That makes it a different origin by host name.
            server.answer("/dd/1.0/p2", "{\"results\":[{\"events\":[{\"timeStamp\":\"2021-01-01T01:00:00Z\",\"value\":2.5}]}],"
                    + "\"paging\":{\"next\":\"" + server.url("/dd/1.0/p3").replace("127.0.0.1", "localhost") + "\"}}");
            server.answer("/dd/1.0/p3", "{\"results\":[{\"events\":[{\"timeStamp\":\"2021-01-01T02:00:00Z\",\"value\":3.5}]}],\"paging\":{\"next\":null}}");
            assertEquals("series location=L1 parameter=WATHTE\n  2021-01-01T00:00:00Z 1.5 flag=0\n  2021-01-01T01:00:00Z 2.5 flag=0\n"
                    + "  2021-01-01T02:00:00Z 3.5 flag=0\n", run(args(server.url("/dd/1.0/ts"))));
            List<Request> requests = server.getRequests();
            // The first request carries the period and the header pair as query parameters, in
            // this order.
            assertEquals("/dd/1.0/ts?start" + TIMES + "=2021-01-02T00%3A00%3A00%2B0000&locationCode=L1&observationType=WATHTE", requests.get(0).uri);
            // The second page is on the same origin, so it still gets a Basic Authorization
            // header.
            assertEquals("Basic dTpwdw==", requests.get(1).header("Authorization"));
            // The third page is on the localhost origin, so it must arrive without the
            // Authorization header.
            assertNull(requests.get(2).header("Authorization"));
        }
    }

    @Test
    public void redirectToAnotherOriginIsNotFollowed() throws Exception {
        // Port 0 lets the system pick a free port. The server answers every path with a 302
        // redirect.
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        try (LocalHttpServer other = new LocalHttpServer().answer("/dd/1.0/ts", "{\"results\":[{\"events\":[{\"timeStamp\":"
                + "\"2021-01-01T00:00:00Z\",\"value\":1.5}]}],\"paging\":{\"next\":null}}")) {
            redirecting.createContext("/", exchange -> {
                exchange.getResponseHeaders().add("Location", other.url("/dd/1.0/ts").replace("127.0.0.1", "localhost"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            redirecting.start();
            // Not following the redirect gives empty output, and the other server receives no
            // request at all.
            assertEquals("", run(args("http://127.0.0.1:" + redirecting.getAddress().getPort() + "/dd/1.0/ts")));
            assertEquals(0, other.getRequests().size());
        } finally {
            // HttpServer is not closed by the try-with-resources, so it is stopped here even when
            // an assertion fails.
            redirecting.stop(0);
        }
    }

    /**
     * With version=v2 the reply holds the events directly at its top level, next to process,
     * rather than inside results.
     */
    @Test
    public void v2ReadsFirstProcessEvents() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/dd/2.0/ts?", "{\"paging\":{\"next\":null},\"process\":\"P1\",\"events\":["
                + "{\"time\":\"2021-01-01T00:00:00Z\",\"value\":1.5,\"q\":0}]}")) {
            assertEquals("series location=L1 parameter=WATHTE\n  2021-01-01T00:00:00Z 1.5 flag=0\n",
                    run(args(server.url("/dd/2.0/ts"), "--property", "version=v2")));
            // v2 names the period startTime/endTime and the parameter observationTypeId, where v1
            // uses start/end and observationType.
            assertEquals("/dd/2.0/ts?startTime" + TIMES + "Time=2021-01-02T00%3A00%3A00%2B0000&locationCode=L1&observationTypeId=WATHTE",
                    server.getRequests().get(0).uri);
            assertEquals("Basic dTpwdw==", server.getRequests().get(0).header("Authorization"));
        }
    }

    @Test
    public void idsAreEncodedInTheQuery() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/dd/1.0/ts?", "{\"results\":[],\"paging\":{\"next\":null}}")) {
            // No credentials are passed here. The header values contain #, a space and &.
            run("DigitalDeltaTimeSeriesServerParser", server.url("/dd/1.0/ts"), "--header", "L#1,W &H", "--period", "2021-01-01,2021-01-02");
            // # must become %23, the space must become + and & must become %26, so the ids cannot
            // break the query. On failure the message shows the actual uri.
            assertTrue(server.getRequests().get(0).uri, server.getRequests().get(0).uri.endsWith("&locationCode=L%231&observationType=W+%26H"));
        }
    }
}
