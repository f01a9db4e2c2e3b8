/*
 * Runs the Itaipu forecast parser against a local server that follows the session steps the parser
 * needs: start a session, log in with a token, get the forecast, log out. The tests check the
 * request order and contents, and that parsing ends when the last forecast entry lacks its station
 * code.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.util.List;

import nl.ixvodex.fews.system.importer.LocalHttpServer;
import nl.ixvodex.fews.system.importer.LocalHttpServer.Request;

import org.junit.Test;

public class ItaipuForecastServerParserTest {
    @Test
    public void logsInGetsForecastOfTimeZeroDayAndLogsOut() throws Exception {
        // startSession answers with the session id SID42. The logout answers 204 with an empty
        // body.
        try (LocalHttpServer server = new LocalHttpServer().answer("/it/startSession", "SID42").answer("/it/loginByToken", "")
                .answer("/it/logout", 204, new byte[0], null)
                .answer("/it/forecast?", "[{\"forecast\":[{\"dateTimeValueList\":[{\"dateTime\":\"2021-01-01T00:00:00\",\"value\":1.0},"
                        + "{\"dateTime\":\"2021-01-01T01:00:00\",\"value\":2.0}],\"parameterId\":\"Q\",\"stationCode\":\"ST1\",\"a\":1,\"b\":2,\"c\":3}]}]")) {
            // The time zero 06:00 is cut to its day for executionDate. Unknown fields a, b and c
            // in each entry must be skipped.
            assertEquals("series location=ST1 parameter=Q\n  2021-01-01T00:00:00Z 1.0 flag=0\n  2021-01-01T01:00:00Z 2.0 flag=0\n",
                    run("ItaipuForecastServerParser", server.url("/it"), "--header", "ST1,Q", "--time-zero", "2021-01-01T06:00",
                            "--property", "hydrologicalModel=HM", "--property", "numericalModel=N M", "--password", "TOKEN1"));
            List<Request> requests = server.getRequests();
            // Request 1 is the login. Its JSON body pairs the --password token with the session id
            // from request 0.
            assertEquals("{\"loginByTokenDTO\": {\"token\": \"TOKEN1\", \"sessionID\": \"SID42\"}}", requests.get(1).body);
            // The space in numericalModel "N M" is sent as +.
            assertEquals("/it/forecast?executionDate=2021-01-01&hydrologicalModel=HM&numericalModel=N+M", requests.get(2).uri);
            assertEquals("sessionID=SID42", requests.get(2).header("Cookie"));
            // Logout is the fourth request, a GET that still carries the session cookie.
            assertEquals("GET /it/logout sessionID=SID42", requests.get(3).method + " " + requests.get(3).uri + " " + requests.get(3).header("Cookie"));
        }
    }

    /**
     * The timeout makes a parser that never finishes fail instead of blocking the build.
     */
    @Test(timeout = 20000)
    public void endsWhenTheLastForecastLacksItsStationCode() throws Exception {
        // The second entry has no stationCode and its parameter H was not requested. Only the ST1
        // Q series must come out.
        try (LocalHttpServer server = new LocalHttpServer().answer("/it/startSession", "SID42").answer("/it/loginByToken", "")
                .answer("/it/logout", 204, new byte[0], null)
                .answer("/it/forecast?", "[{\"forecast\":[{\"dateTimeValueList\":[{\"dateTime\":\"2021-01-01T00:00:00\",\"value\":1.0}],"
                        + "\"parameterId\":\"Q\",\"stationCode\":\"ST1\",\"a\":1,\"b\":2,\"c\":3},"
                        + "{\"dateTimeValueList\":[{\"dateTime\":\"2021-01-01T00:00:00\",\"value\":5.0}],\"parameterId\":\"H\"}]}]")) {
            assertEquals("series location=ST1 parameter=Q\n  2021-01-01T00:00:00Z 1.0 flag=0\n",
                    run("ItaipuForecastServerParser", server.url("/it"), "--header", "ST1,Q", "--time-zero", "2021-01-01T06:00",
                            "--property", "hydrologicalModel=HM", "--property", "numericalModel=NM", "--password", "TOKEN1"));
        }
    }
}
