/*
 * Checks that the OPW server parser fetches one CSV per header for the day of the period and reads
 * it by its datetime and value columns.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class OpwTimeSeriesServerParserTest {
    @Test
    public void requestsCsvPerHeaderForTheDayAndReadsItByColumns() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The empty value in the second row must become NaN, not drop the row.
            server.answer("/opw/day/L1_P1.csv", "datetime,value\n2020-02-01 12:00,1.23\n2020-02-01 13:00,\n");
            assertEquals("series location=L1 parameter=P1\n"
                    + "  2020-02-01T12:00:00Z 1.23 flag=0\n"
                    + "  2020-02-01T13:00:00Z NaN flag=0\n", run("OpwTimeSeriesServerParser", server.url("/opw/"),
                    "--header", "L1,P1", "--period", "2020-02-01,2020-02-02"));
            // The request path is the base URL plus "day/" and the location and parameter joined
            // by an underscore.
            assertEquals("/opw/day/L1_P1.csv", server.getRequests().get(0).uri);
        }
    }
}
