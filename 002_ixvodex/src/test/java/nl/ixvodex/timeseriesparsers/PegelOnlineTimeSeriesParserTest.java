/*
 * Checks that the Pegel Online parser joins day blocks that name the same location, parameter and
 * unit into one series.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PegelOnlineTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void joinsDayBlocksOfOneSeries() throws Exception {
        // After three skipped lines each block names location, parameter and unit, then five more
        // lines are skipped before the "HH:mm#value" rows.
        String block = "a\nb\nc\nKoeln\nW\ncm\n1\n2\n3\n4\n5\n";
        // Each block opens with a dd.MM.yyyy date line, values use a decimal comma, and an empty
        // line separates the blocks.
        File file = write(dir.getRoot(), "pegel.txt", "01.02.2020\n" + block + "10:00#350,5\n10:15#351\n\n02.02.2020\n" + block + "00:00#352,0\n");
        assertEquals("series location=Koeln parameter=W unit=cm\n"
                + "  2020-02-01T10:00:00Z 350.5 flag=0\n"
                + "  2020-02-01T10:15:00Z 351.0 flag=0\n"
                + "  2020-02-02T00:00:00Z 352.0 flag=0\n", run("PegelOnlineTimeSeriesParser", file.getPath()));
    }
}
