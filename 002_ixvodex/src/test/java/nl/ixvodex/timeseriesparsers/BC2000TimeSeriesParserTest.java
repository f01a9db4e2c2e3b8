/*
 * Checks that BC2000TimeSeriesParser takes location and parameter from the file name, split at the
 * underscore, and reads tab-separated date and value lines.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BC2000TimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsLocationAndParameterFromFileNameAndSkipsComments() throws Exception {
        // The line starting with ? is a comment and yields no value.
        File file = write(dir.getRoot(), "LOC1_WATERLEVEL.txt", "2024/03/15 12:00\t1.5\n?comment\n2024/03/15 13:00\t2.5\n");
        assertEquals("series location=LOC1 parameter=WATERLEVEL\n"
                + "  2024-03-15T12:00:00Z 1.5 flag=0\n"
                + "  2024-03-15T13:00:00Z 2.5 flag=0\n", run("BC2000TimeSeriesParser", file.getPath()));
    }
}
