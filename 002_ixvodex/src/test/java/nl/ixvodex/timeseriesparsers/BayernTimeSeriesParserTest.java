/*
 * Checks that BayernTimeSeriesParser reads dated lines under a Pegel header.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BayernTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsUntilDashLine() throws Exception {
        // The Pegel line gives both location and parameter, and -999 is missing. Reading stops at
        // the dash line, so the 3 at 02:00 is not read.
        File file = write(dir.getRoot(), "bayern.txt", "x\nPegel : ABC\nx\n01.01.2021 00:00 a 12.5\n01.01.2021 01:00 a -999\n----\n01.01.2021 02:00 a 3\n");
        assertEquals("series location=ABC parameter=ABC\n"
                + "  2021-01-01T00:00:00Z 12.5 flag=0\n"
                + "  2021-01-01T01:00:00Z NaN flag=0\n", run("BayernTimeSeriesParser", file.getPath()));
    }
}
