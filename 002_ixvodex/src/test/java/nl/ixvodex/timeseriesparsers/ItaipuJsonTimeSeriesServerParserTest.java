/*
 * Runs the Itaipu JSON parser against a local server: one session is opened and one request is
 * made per header, with the session cookie, before a single logout. Through runST1 the tests also
 * check a reply wrapped in an array, a null value, a bad timestamp, and an entry that ends without
 * its timestamp.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import nl.ixvodex.fews.system.importer.LocalHttpServer;
import nl.ixvodex.fews.system.importer.LocalHttpServer.Request;

import org.junit.Test;

public class ItaipuJsonTimeSeriesServerParserTest {
    @Test
    public void getsValidatedDataPerHeaderInOneSession() throws Exception {
        // Only ST1 has a data answer. The estacao value X is not used for the series location.
        try (LocalHttpServer server = new LocalHttpServer().answer("/it/startSession", "SID42").answer("/it/loginByToken", "")
                .answer("/it/logout", 204, new byte[0], null)
                .answer("/it/observedValidatedData?stationCode=ST1&", "{\"DadoObservadoBruto\":[{\"estacao\":\"X\",\"timestamp\":"
                        + "\"2021-01-01T00:00:00\",\"valor\":1.25,\"a\":1,\"b\":2,\"c\":3}]}")) {
            // Two headers are given, each followed by its own --unit. ST9 gets no registered
            // answer and no series in the output.
            assertEquals("series location=ST1 parameter=Q unit=m3/s\n  2021-01-01T00:00:00Z 1.25 flag=0\n",
                    run("ItaipuJsonTimeSeriesServerParser", server.url("/it"), "--header", "ST1,Q", "--unit", "m3/s", "--header", "ST9,H",
                            "--unit", "m", "--period", "2021-01-01,2021-01-02", "--password", "TOKEN1"));
            List<Request> requests = server.getRequests();
            // The unit m3/s is sent as m3%2Fs. The period is sent as local date-times without a
            // zone, with colons encoded.
            assertEquals("/it/observedValidatedData?stationCode=ST1&parameterName=Q&unitOfMeasurement=m3%2Fs"
                    + "&initialDateTime=2021-01-01T00%3A00%3A00&finalDateTime=2021-01-02T00%3A00%3A00", requests.get(2).uri);
            // Request 3 is the ST9 call. It reuses the same session cookie, so both headers share
            // one login.
            assertEquals("sessionID=SID42", requests.get(3).header("Cookie"));
            // A single logout follows both data requests, as the fifth request.
            assertEquals("/it/logout", requests.get(4).uri);
        }
    }

    /**
     * Runs ST1 alone against a fresh server with the given data body. The requests are not
     * checked, only the output is returned.
     */
    private static String runST1(String body) throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/it/startSession", "SID42").answer("/it/loginByToken", "")
                .answer("/it/logout", 204, new byte[0], null).answer("/it/observedValidatedData?stationCode=ST1&", body)) {
            return run("ItaipuJsonTimeSeriesServerParser", server.url("/it"), "--header", "ST1,Q", "--unit", "m3/s",
                    "--period", "2021-01-01,2021-01-02", "--password", "TOKEN1");
        }
    }

    /**
     * The same record wrapped in an outer array must still be found.
     */
    @Test
    public void findsTheDataInAWrappedDocument() throws Exception {
        assertEquals("series location=ST1 parameter=Q unit=m3/s\n  2021-01-01T00:00:00Z 1.25 flag=0\n", runST1("[{\"DadoObservadoBruto\":"
                + "[{\"estacao\":\"X\",\"timestamp\":\"2021-01-01T00:00:00\",\"valor\":1.25,\"a\":1,\"b\":2,\"c\":3}]}]"));
    }

    /**
     * A null valor becomes NaN. "2021-01-01 01:00" does not fit the expected date-time form, so
     * that entry is dropped rather than failing the import.
     */
    @Test
    public void takesNullAsNaNAndSkipsABadTimestamp() throws Exception {
        assertEquals("series location=ST1 parameter=Q unit=m3/s\n  2021-01-01T00:00:00Z NaN flag=0\n", runST1("{\"DadoObservadoBruto\":"
                + "[{\"estacao\":\"X\",\"timestamp\":\"2021-01-01T00:00:00\",\"valor\":null,\"a\":1,\"b\":2,\"c\":3},"
                + "{\"estacao\":\"X\",\"timestamp\":\"2021-01-01 01:00\",\"valor\":7.5,\"a\":1,\"b\":2,\"c\":3}]}"));
    }

    /**
     * Without the timeout, a parser that loops looking for the missing field would hang the build.
     */
    @Test(timeout = 20000)
    public void failsInsteadOfHangingWhenTheLastEntryLacksItsTimestamp() throws Exception {
        try {
            runST1("{\"DadoObservadoBruto\":[{\"estacao\":\"X\",\"valor\":1.25}]}");
            fail();
        } catch (IOException e) {
            // The IOException must name the missing field timestamp.
            assertEquals("No field timestamp before the end of the input", e.getMessage());
        }
    }
}
