/*
 * Checks that the CWB ASCII forecast parser reads grid blocks after the start line, each block
 * offset by the hours in its "forecaset time" line.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaiwanCwbAsciiForecastParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsGridBlocksAfterTheStartTime() throws Exception {
        // "20020112" is read as yyMMddHH, giving 2020-02-01T12:00; the blocks at offsets 0 and 6
        // land at 12:00 and 18:00.
        File file = write(dir.getRoot(), "cwb.txt", "20020112\nThe forecaset time is 0\n1 2\n3 4\nThe forecaset time is 6\n5 6\n7 8\n");
        assertEquals("series location=null parameter=null forecastTime=2020-02-01T12:00:00Z geometry=grid 100x100 from (0.0, 0.0) step 1.0x1.0\n"
                + "  2020-02-01T12:00:00Z [1.0, 2.0, 3.0, 4.0] flag=0\n"
                + "  2020-02-01T18:00:00Z [5.0, 6.0, 7.0, 8.0] flag=0\n",
                run("TaiwanCwbAsciiForecastParser", file.getPath(), "--grid", "2,2,120,25,1,1"));
    }
}
