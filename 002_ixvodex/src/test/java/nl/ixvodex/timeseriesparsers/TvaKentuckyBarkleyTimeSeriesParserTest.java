/*
 * Checks that the Kentucky-Barkley parser reads seven daily values per parameter row under a
 * reservoir heading and stops at the COMBINED block.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TvaKentuckyBarkleyTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsSevenDaysPerParameterUntilTheCombinedBlock() throws Exception {
        // The issue date 02/01/2020 is read month first. "KENTUCKY--------" names the location,
        // the LOCALS line is skipped, and the COMBINED rows are never read.
        File file = write(dir.getRoot(), "kb.txt", "KENTUCKY-BARKLEY FORECAST ISSUED 02/01/2020 0800\nDAY   SAT\n"
                + "KENTUCKY--------\nELEV      354.20  354.30  354.40  354.50  354.60  354.70  354.80\nLOCALS:   1\n"
                + "COMBINED--------\nELEV      1.00    2.00    3.00    4.00    5.00    6.00    7.00\n");
        // The parameter is the ten-character label with its trailing spaces. The seven days run
        // from midnight of the issue date, not from 0800.
        assertEquals("series location=KENTUCKY parameter=ELEV      \n"
                + "  2020-02-01T00:00:00Z 354.2 flag=0\n"
                + "  2020-02-02T00:00:00Z 354.3 flag=0\n"
                + "  2020-02-03T00:00:00Z 354.4 flag=0\n"
                + "  2020-02-04T00:00:00Z 354.5 flag=0\n"
                + "  2020-02-05T00:00:00Z 354.6 flag=0\n"
                + "  2020-02-06T00:00:00Z 354.7 flag=0\n"
                + "  2020-02-07T00:00:00Z 354.8 flag=0\n", run("TvaKentuckyBarkleyTimeSeriesParser", file.getPath()));
    }
}
