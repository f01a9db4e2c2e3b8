/*
 * Checks that the teleconnection parser reads fixed-width monthly rows, one series per index
 * column, until a line of stars.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeleconnClimateIndexTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsFixedWidthMonthsUntilTheStarLine() throws Exception {
        // "1.34-99.90" holds two glued fixed-width fields, and -99.90 becomes NaN. Names after
        // "yyyy mm" become parameters, and the 2020 3 row after the stars is ignored.
        File file = write(dir.getRoot(), "tele.txt", "title\nyyyy mm NAO EA\n2020   1  1.34-99.90\n2020   2 -0.10  0.60\n  *****\n2020   3  9.99  9.99\n");
        assertEquals("series location=null parameter=NAO\n"
                + "  2020-01-01T00:00:00Z 1.34 flag=0\n"
                + "  2020-02-01T00:00:00Z -0.1 flag=0\n"
                + "series location=null parameter=EA\n"
                + "  2020-01-01T00:00:00Z NaN flag=0\n"
                + "  2020-02-01T00:00:00Z 0.6 flag=0\n", run("TeleconnClimateIndexTimeSeriesParser", file.getPath()));
    }
}
