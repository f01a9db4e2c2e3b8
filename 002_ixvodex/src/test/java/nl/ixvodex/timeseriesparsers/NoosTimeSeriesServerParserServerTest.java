/*
 * Runs the NOOS server parser against a local server. All headers are requested in one
 * get_series.php call, and each "Location" block of the reply is matched back to its header.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class NoosTimeSeriesServerParserServerTest {
    @Test
    public void requestsLocationsOfOneSourceAndUnitAndMapsBlocksToHeaders() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The reply has two blocks. hvh has an analyse time of all zeros, and ijm has
            // 202002010000.
            server.answer("/noos/get_series.php", "#---------------\n# Location : hvh\n# Analyse time: 000000000000\n#---------------\n"
                    + "202002011200 0.45\n#---------------\n# Location : ijm\n# Analyse time: 202002010000\n#---------------\n202002011200 0.30\n");
            // The third header field, obs, becomes the qualifier. Only ijm gets a forecastTime,
            // because the zero analyse time of hvh gives none.
            assertEquals("series location=hvh parameter=wl qualifiers=[obs]\n"
                    + "  2020-02-01T12:00:00Z 0.45 flag=0\n"
                    + "series location=ijm parameter=wl qualifiers=[obs] forecastTime=2020-02-01T00:00:00Z\n"
                    + "  2020-02-01T12:00:00Z 0.3 flag=0\n", run("NoosTimeSeriesServerParser", server.url("/noos"),
                    "--header", "hvh,wl,obs", "--header", "ijm,wl,obs", "--period", "2020-02-01,2020-02-02", "--user", "u", "--password", "p"));
            LocalHttpServer.Request request = server.getRequests().get(0);
            // The locations are joined with ';'. The qualifier is sent as source and the parameter
            // as unit. The period is sent as yyyyMMddHHmm in GMT.
            assertEquals("/noos/get_series.php?loc=hvh;ijm&source=obs&unit=wl&tstart=202002010000&tstop=202002020000&timezone=gmt", request.uri);
            // The --user and --password options are sent as a Basic Authorization header.
            assertEquals("Basic dTpw", request.header("Authorization"));
        }
    }
}
