/*
 * Checks that the ETA SMN text parser takes its forecast time from the file name and turns columns
 * such as p03 and p06 into lead times. Each lon/lat row is placed into the nearest cell of a grid
 * given by --grid, and an empty file gives no output.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EtaSmnTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void putsPointsInNearestCellsAtLeadTimesAfterFileNameTime() throws Exception {
        // The name ends in 2021010100, which gives the forecast time 2021-01-01T00:00Z. Columns
        // p03 and p06 become lead times of 3 h and 6 h.
        File file = write(dir.getRoot(), "ETA_SMN_P_2021010100.txt", "lon lat p03 p06\n-58.0 -30.0 1.5 2.5\n-57.5 -30.5 3.5 4.5\n");
        // The grid is 2x2 with origin (-58,-30) and steps of 0.5. Point (-58,-30) fills cell 0 and
        // point (-57.5,-30.5) fills cell 3, and cells without a point stay NaN.
        assertEquals("series location=null parameter=null forecastTime=2021-01-01T00:00:00Z\n"
                + "  2021-01-01T03:00:00Z [1.5, NaN, NaN, 3.5] flag=0\n"
                + "  2021-01-01T06:00:00Z [2.5, NaN, NaN, 4.5] flag=0\n",
                run("EtaSmnTimeSeriesParser", file.getPath(), "--grid", "2,2,-58,-30,0.5,0.5"));
    }

    /**
     * A file with no header and no rows must yield no series, not an error.
     */
    @Test
    public void emptyFileGivesNothing() throws Exception {
        File file = write(dir.getRoot(), "ETA_SMN_P_2021010100.txt", "");
        assertEquals("", run("EtaSmnTimeSeriesParser", file.getPath(), "--grid", "2,2,-58,-30,0.5,0.5"));
    }
}
