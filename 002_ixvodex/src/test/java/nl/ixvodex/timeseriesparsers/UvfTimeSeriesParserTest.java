/*
 * Checks that UvfTimeSeriesParser reads a file of blocks that each start with *Z. Each block takes
 * its parameter and unit from the first header line and its location from the next. The first time
 * on the time line becomes the block's forecast time.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UvfTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsBlocksAndMovesToTheNextCenturyWhenTheYearDigitDrops() throws Exception {
        // The value lines use the yyMMddHHmm form, and a blank line between values is allowed. In
        // the second block the two-digit year drops from 99 to 00, so 0001010000 must be read as
        // 2000-01-01.
        File file = write(dir.getRoot(), "a.uvf", "$ comment\n*Z\nW              cm             2011 2011\nPEGEL1         1 2\n"
                + "1103101200 1103101300\n1103101200      12.5\n\n1103101300      13.0\n"
                + "*Z\nQ              m3/s           1999 2000\nPEGEL2         1 2\n9912312300 0001010000\n9912312300       1.5\n0001010000       2.5\n");
        // The year 2011 comes from 11 in 1103101200. Each block becomes its own series, with its
        // forecast time equal to its first time step.
        assertEquals("series location=PEGEL1 parameter=W forecastTime=2011-03-10T12:00:00Z unit=cm\n"
                + "  2011-03-10T12:00:00Z 12.5 flag=0\n"
                + "  2011-03-10T13:00:00Z 13.0 flag=0\n"
                + "series location=PEGEL2 parameter=Q forecastTime=1999-12-31T23:00:00Z unit=m3/s\n"
                + "  1999-12-31T23:00:00Z 1.5 flag=0\n"
                + "  2000-01-01T00:00:00Z 2.5 flag=0\n", run("UvfTimeSeriesParser", file.getPath()));
    }
}
