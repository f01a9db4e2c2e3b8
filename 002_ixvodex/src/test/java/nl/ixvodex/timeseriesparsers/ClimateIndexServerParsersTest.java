/*
 * Serves climate index text files from a local HTTP server to three parsers and checks how each
 * one splits rows into monthly values.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class ClimateIndexServerParsersTest {

    /**
     * Serves body at /index.txt, runs the parser on that URL and checks that the first request was
     * a GET of that path. The server is closed before the output is returned.
     */
    private static String serve(String parser, String body) throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/index.txt", body)) {
            String out = run(parser, server.url("/index.txt"));
            assertEquals("GET /index.txt", server.getRequests().get(0).method + " " + server.getRequests().get(0).uri);
            return out;
        }
    }

    @Test
    public void aoReadsMonthColumnsFromServer() throws Exception {
        // The month header is in lower case here.
        assertEquals("series location=null parameter=null\n"
                + "  2020-01-01T00:00:00Z 1.234 flag=0\n"
                + "  2020-02-01T00:00:00Z -0.5 flag=0\n",
                serve("AoClimateIndexTimeSeriesParser", " jan feb mar apr may jun jul aug sep oct nov dec\n2020  1.234 -0.500\n"));
    }

    @Test
    public void pdoReadsRowsAfterHeaderFromServer() throws Exception {
        // -9999.0 is written right against the previous value with no space, and it reads as
        // missing.
        assertEquals("series location=null parameter=null\n"
                + "  2020-01-01T00:00:00Z -0.12 flag=0\n"
                + "  2020-02-01T00:00:00Z NaN flag=0\n",
                serve("PdoClimateIndexTimeSeriesParser", "title\nYEAR JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC\n2020    -0.12-9999.0\n"));
    }

    @Test
    public void teleconnReadsOneSeriesPerColumnFromServer() throws Exception {
        // Column names containing spaces or slashes, such as EP/NP and Expl. Var., each make one
        // series. -99.90 is missing, and the end *** line adds no values.
        String out = serve("TeleconnClimateIndexTimeSeriesParser", "yyyy mm NAO EA WP EP/NP PNA EA/WR SCA TNH POL PT Expl. Var.\n"
                + "2020   1  1.34  0.50 -0.20  0.10  0.30 -0.40  0.00  0.20  0.10-99.90   45.3\nend ***\n");
        // Only the start and end of the output are checked.
        assertEquals(true, out.startsWith("series location=null parameter=NAO\n  2020-01-01T00:00:00Z 1.34 flag=0\n"));
        assertEquals(true, out.endsWith("parameter=PT\n  2020-01-01T00:00:00Z NaN flag=0\n"
                + "series location=null parameter=Expl. Var.\n  2020-01-01T00:00:00Z 45.3 flag=0\n"));
    }
}
