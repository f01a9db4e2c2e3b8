/*
 * Checks that the ETA grid parser puts each "x y value" point into its grid cell and stamps the
 * grid with a time taken from the file name.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnsCptecEtaGridParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void putsPointsInNearestCellsAtTimeOfFileName() throws Exception {
        // The leading space before -58.0 is tolerated, and the line that is not a point is
        // skipped.
        File file = write(dir.getRoot(), "eta2021010112.txt", " -58.0 -30.0 1.5\n-57.5 -30.5 3.5\nnot a point line\n");
        // On the 2x2 grid from (-58, -30) with 0.5 steps, (-58, -30) fills the first cell and
        // (-57.5, -30.5) the last; the other cells stay NaN.
        assertEquals("series location=ETA parameter=PREC\n"
                + "  2021-01-01T12:00:00Z [1.5, NaN, NaN, 3.5] flag=0\n", run("OnsCptecEtaGridParser", file.getPath(),
                "--header", "ETA,PREC", "--grid", "2,2,-58,-30,0.5,0.5", "--file-time", "'eta'yyyyMMddHH"));
    }
}
