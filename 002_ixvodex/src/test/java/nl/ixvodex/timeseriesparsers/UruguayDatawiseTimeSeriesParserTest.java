/*
 * Checks that UruguayDatawiseTimeSeriesParser reads one value from each tab-separated line of
 * station, day-first date, time and value, and gathers both lines of station 100 into one series.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayDatawiseTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsOneValuePerLine() throws Exception {
        // The second line's nan must become a NaN value, not a skipped line.
        File file = write(dir.getRoot(), "datawise.txt", "100\t04/10/2011\t15:12\t175\n100\t04/10/2011\t17:00\tnan\n");
        // The parser sets no parameter here, so the dump shows parameter=null.
        assertEquals("series location=100 parameter=null\n"
                + "  2011-10-04T15:12:00Z 175.0 flag=0\n"
                + "  2011-10-04T17:00:00Z NaN flag=0\n", run("UruguayDatawiseTimeSeriesParser", file.getPath()));
    }
}
