/*
 * Checks that UruguayAnaTimeSeriesParser turns one tab-separated station line into three series
 * for the same station and time: Precipitacion, Nivel and Caudal, taken from the fourth, fifth and
 * sixth fields.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayAnaTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsRainLevelAndFlowPerStation() throws Exception {
        // 03/10/2011 is day first, so it becomes 3 October. The literal nan in the rain column
        // must give NaN without dropping the line.
        File file = write(dir.getRoot(), "ana.txt", "74100000\t03/10/2011\t12:00\tnan\t249\t1566.10\n");
        // Series come out in column order. 1566.10 prints as 1566.1 and 249 prints as 249.0.
        assertEquals("series location=74100000 parameter=Precipitacion\n"
                + "  2011-10-03T12:00:00Z NaN flag=0\n"
                + "series location=74100000 parameter=Nivel\n"
                + "  2011-10-03T12:00:00Z 249.0 flag=0\n"
                + "series location=74100000 parameter=Caudal\n"
                + "  2011-10-03T12:00:00Z 1566.1 flag=0\n", run("UruguayAnaTimeSeriesParser", file.getPath()));
    }
}
