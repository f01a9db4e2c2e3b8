/*
 * Runs the two BMA import server parsers against a local HTTP server, both answered with the same
 * JSON records, and checks the series and requests.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class BMAImportServerParsersTest {
    /**
     * Holds two L1 records. The first has wl, on, pump_count and a pumps object. The second has wl
     * null, which prints as NaN.
     */
    private static final String L1 = "[{\"id\":1,\"location\":\"L1\",\"time\":\"2021-01-01T00:00:00\",\"wl\":1.2,\"on\":true,"
            + "\"pump_count\":1,\"pumps\":{\"p1\":3.5}},{\"location\":\"L1\",\"time\":\"2021-01-01T01:00:00\",\"wl\":null,"
            + "\"pump_count\":0,\"pumps\":{\"p1\":2.0}}]";

    @Test
    public void dayParserGetsEachLocationOnceWithBasicAuth() throws Exception {
        // Day parser run with four headers over three locations. L3 gets no data answer.
        try (LocalHttpServer server = new LocalHttpServer().answer("/bma/L1", L1)
                .answer("/bma/L2", "[{\"location\":\"L2\",\"time\":\"2021-01-01T00:00:00\",\"wl\":0.5}]")) {
            // Only parameters named in --header are written. p1 from the pumps object is a
            // parameter of its own, and L3 adds no series.
            assertEquals("series location=L1 parameter=wl\n  2021-01-01T00:00:00Z 1.2 flag=0\n  2021-01-01T01:00:00Z NaN flag=0\n"
                    + "series location=L1 parameter=p1\n  2021-01-01T00:00:00Z 3.5 flag=0\n"
                    + "series location=L2 parameter=wl\n  2021-01-01T00:00:00Z 0.5 flag=0\n",
                    run("BMADayImportServerParser", server.url("/bma/"), "--header", "L1,wl", "--header", "L1,p1", "--header", "L2,wl",
                            "--header", "L3,wl", "--user", "u", "--password", "pw"));
            // L1 is requested once even though it has two headers, and L3 is still requested last.
            assertEquals(3, server.getRequests().size());
            assertEquals("/bma/L3", server.getRequests().get(2).uri);
            // The values of --user and --password are sent as a Basic Authorization header.
            assertEquals("Basic dTpwdw==", server.getRequests().get(0).header("Authorization"));
        }
    }

    @Test
    public void latestParserReadsAllFieldsAsSeries() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/latest", L1)) {
            // Without headers, fields become series by themselves: true is read as 1.0. id and
            // pump_count are not among the expected series.
            assertEquals("series location=L1 parameter=wl\n  2021-01-01T00:00:00Z 1.2 flag=0\n  2021-01-01T01:00:00Z NaN flag=0\n"
                    + "series location=L1 parameter=on\n  2021-01-01T00:00:00Z 1.0 flag=0\n"
                    + "series location=L1 parameter=p1\n  2021-01-01T00:00:00Z 3.5 flag=0\n",
                    run("BMALatestImportServerParser", server.url("/latest"), "--user", "u", "--password", "pw"));
            assertEquals("GET /latest Basic dTpwdw==", server.getRequests().get(0).method + " " + server.getRequests().get(0).uri
                    + " " + server.getRequests().get(0).header("Authorization"));
        }
    }
}
