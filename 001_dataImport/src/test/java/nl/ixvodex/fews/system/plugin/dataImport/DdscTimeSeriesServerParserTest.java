/*
 * Runs DdscTimeSeriesServerParser through ImportTestSupport.run against a LocalHttpServer and
 * checks both the series it prints and the request it sent.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class DdscTimeSeriesServerParserTest {
    @Test
    public void requestsPeriodAndNamePerHeaderWithCredentialHeaders() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Timestamps are epoch milliseconds: 1710460800000 is 2024-03-15T00:00Z and 3600000
            // later is 01:00; the max field of each event is the value printed.
            server.answer("/api/", "{\"results\":[{\"events\":[{\"timestamp\":\"1710460800000\",\"max\":1.5},{\"timestamp\":\"1710464400000\",\"max\":2.5}]}]}");
            String out = run("DdscTimeSeriesServerParser", server.url("/api/"), "--header", "L 1,WL",
                    "--period", "2024-03-15,2024-03-16", "--user", "u", "--password", "p");
            assertEquals("series location=L 1 parameter=WL\n"
                    + "  2024-03-15T00:00:00Z 1.5 flag=0\n"
                    + "  2024-03-15T01:00:00Z 2.5 flag=0\n", out);
            LocalHttpServer.Request request = server.getRequests().get(0);
            // The period dates become midnight UTC with milliseconds, and the space in the
            // header's location "L 1" is sent as '+' while its comma stays.
            assertEquals("/api/?start=2024-03-15T00:00:00.000Z&end=2024-03-16T00:00:00.000Z&name=L+1,WL&format=json", request.uri);
            assertEquals("u", request.header("username"));
            assertEquals("p", request.header("password"));
        }
    }

    /**
     * The timeout fails the test if either body makes the parser hang instead of ending with no
     * series.
     */
    @Test(timeout = 20000)
    public void emptyOrArrayBodyEnds() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/api/", "");
            server.answer("/array/", "[]");
            assertEquals("", run("DdscTimeSeriesServerParser", server.url("/api/"), "--header", "L1,WL", "--period", "2024-03-15,2024-03-16"));
            assertEquals("", run("DdscTimeSeriesServerParser", server.url("/array/"), "--header", "L1,WL", "--period", "2024-03-15,2024-03-16"));
        }
    }
}
