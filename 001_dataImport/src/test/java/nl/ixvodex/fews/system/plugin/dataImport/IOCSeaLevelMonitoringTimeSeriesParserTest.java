/*
 * Checks the IOC sea-level parser against a local HTTP server. The parser first asks for the
 * station list, then requests data for each listed station by code, and prints one point series
 * per station at its longitude and latitude.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class IOCSeaLevelMonitoringTimeSeriesParserTest {
    @Test
    public void readsStationListThenDataPerStation() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/ioc?&query=stationlist", "[{\"Code\":\"abcd\",\"Lat\":52.1,\"Lon\":4.3}]");
            server.answer("/ioc?&query=data", "[{\"slevel\":1.23,\"stime\":\"2024-03-15 12:00:00\"},{\"slevel\":-999.5,\"stime\":\"2024-03-15 12:01:00\"}]");
            assertEquals("series location=abcd parameter=slevel geometry=point (4.3, 52.1, 0.0)\n"
                    + "  2024-03-15T12:00:00Z 1.23 flag=0\n"
                    + "  2024-03-15T12:01:00Z NaN flag=0\n", run("IOCSeaLevelMonitoringTimeSeriesParser", server.url("/ioc")));
            // The second request is the data query with the station code appended.
            assertEquals("/ioc?&query=data&code=abcd", server.getRequests().get(1).uri);
        }
    }

    /**
     * An empty station list must end the run after one request. The timeout fails a parser that
     * keeps polling instead of letting the test hang.
     */
    @Test(timeout = 20000)
    public void emptyStationListEnds() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/ioc", "[]");
            assertEquals("", run("IOCSeaLevelMonitoringTimeSeriesParser", server.url("/ioc")));
            assertEquals(1, server.getRequests().size());
        }
    }
}
