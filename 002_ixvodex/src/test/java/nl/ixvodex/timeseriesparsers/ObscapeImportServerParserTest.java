package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class ObscapeImportServerParserTest {
    @Test
    public void getsEachStationWithKeyAndReadsNumericFields() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/ob/api?x=1&username=u&key=k&station=S1&", "{\"data\":["
                + "{\"timeOfMeasurement\":1580558400,\"distance_to_water\":1146.3,\"battery\":null,\"status\":\"ok\"}]}")) {
            assertEquals("series location=S1 parameter=distance_to_water\n  2020-02-01T12:00:00Z 1146.3 flag=0\n"
                    + "series location=S1 parameter=battery\n  2020-02-01T12:00:00Z NaN flag=0\n",
                    run("ObscapeImportServerParser", server.url("/ob/api?x=1"), "--header", "S1,distance_to_water", "--header", "S1,battery",
                            "--period", "2020-02-01,2020-02-02", "--user", "u", "--password", "k"));
            assertEquals("/ob/api?x=1&username=u&key=k&station=S1&from=2020-02-01T00:00:00&to=2020-02-02T00:00:00",
                    server.getRequests().get(0).uri);
            assertEquals(1, server.getRequests().size());
        }
    }
}
