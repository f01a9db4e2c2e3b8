/*
 * Checks that BfgTimeSeriesParser reads a column file. The third quoted token is the parameter,
 * and the second line gives the forecast time and one location per column.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BfgTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsLocationColumnsAndSkipsShortRows() throws Exception {
        // Location ids and values share columns of the same width after the date. The last row
        // holds only one value, so neither location gets a value at 02:00.
        File file = write(dir.getRoot(), "bfg.txt", "\"a\" \"b\" \"W\"\n2021 01 01 00 00 LOCATION1LOCATION2\n"
                + "2021 01 01 01 00     1.23     4.56\n2021 01 01 02 00     2.00\n");
        assertEquals("series location=LOCATION1 parameter=W forecastTime=2021-01-01T00:00:00Z\n"
                + "  2021-01-01T01:00:00Z 1.23 flag=0\n"
                + "series location=LOCATION2 parameter=W forecastTime=2021-01-01T00:00:00Z\n"
                + "  2021-01-01T01:00:00Z 4.56 flag=0\n", run("BfgTimeSeriesParser", file.getPath()));
    }
}
