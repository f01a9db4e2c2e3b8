/*
 * Checks that the CWB sea wave parser puts each "lon lat value" point into the nearest grid cell
 * and drops points outside the grid.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaiwanCwbSeaWaveGridTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void putsPointsInTheNearestCellAndSkipsPointsOffTheGrid() throws Exception {
        // On the 2x2 grid from (120, 25) with step 1, (120,25) fills cell 0, (121,25) cell 1 and
        // (121,24) cell 3. Cell 2 stays NaN, and (130,30) falls off the grid; the time comes from
        // the header line.
        File file = write(dir.getRoot(), "wave.txt", "CWB WAVE 20200201 120000\n120.0 25.0 1.5\n121.0 25.0 2.5\n121.0 24.0 3.5\n130.0 30.0 9.9\n");
        assertEquals("series location=null parameter=null\n"
                + "  2020-02-01T12:00:00Z [1.5, 2.5, NaN, 3.5] flag=0\n",
                run("TaiwanCwbSeaWaveGridTimeSeriesParser", file.getPath(), "--grid", "2,2,120,25,1,1"));
    }
}
