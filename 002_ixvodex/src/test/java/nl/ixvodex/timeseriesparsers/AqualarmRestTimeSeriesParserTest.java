/*
 * Runs AqualarmRestTimeSeriesParser against a local HTTP server. It checks the printed series and
 * the requests made: one login POST, then one measurements GET for each --header.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import nl.ixvodex.fews.system.importer.LocalHttpServer;
import nl.ixvodex.fews.system.importer.LocalHttpServer.Request;

import org.junit.Test;

public class AqualarmRestTimeSeriesParserTest {
    @Test
    public void logsInThenGetsEachHeaderWithSessionToken() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()
                .answer("/api/v1/auth/login", "{\"Session-Token\":\"abc\"}")
                .answer("/api/v1/measurements/L%201/H", "{\"d\":[{\"value\":1.5,\"timeStamp\":\"2020-03-01T06:00:00Z\"}]}")) {
            // Only L 1/H has a data answer. The L2,Q request is still made, as asserted below, but
            // adds no series to the output.
            String out = run("AqualarmRestTimeSeriesParser", server.url(""), "--header", "L 1,H", "--header", "L2,Q",
                    "--period", "2020-03-01,2020-03-02", "--user", "u", "--password", "p\"w");
            assertEquals("series location=L 1 parameter=H\n  2020-03-01T06:00:00Z 1.5 flag=0\n", out);
            List<Request> requests = server.getRequests();
            assertEquals("POST /api/v1/auth/login", requests.get(0).method + " " + requests.get(0).uri);
            // The quote in the password is escaped in the JSON login body.
            assertEquals("{\n\"login\": \"u\",\n\"password\": \"p\\\"w\"\n}", requests.get(0).body);
            // The space in the location id is sent as %20 in the path. The period is sent as
            // startTime and endTime in UTC.
            assertEquals("/api/v1/measurements/L%201/H?startTime=2020-03-01T00:00:00Z&endTime=2020-03-02T00:00:00Z", requests.get(1).uri);
            // The token from the login answer is sent back as a Session-Token header.
            assertEquals("abc", requests.get(1).header("Session-Token"));
            assertEquals("/api/v1/measurements/L2/Q?startTime=2020-03-01T00:00:00Z&endTime=2020-03-02T00:00:00Z", requests.get(2).uri);
        }
    }
}
