/*
 * Checks that the NOOS parser, given a plain file, takes location, source and unit from the
 * leading comment block and reads the time/value lines after it.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NoosTimeSeriesServerParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsHeaderFromCommentBlockOfFile() throws Exception {
        // Source obs becomes the qualifier and Unit wl becomes the parameter. The second data line
        // uses extra spaces between time and value.
        File file = write(dir.getRoot(), "noos.txt", "#------------------------------------------------------\n# Location : hvh\n"
                + "# Source : obs\n# Unit : wl\n#------------------------------------------------------\n"
                + "202002011200 0.45\n202002011210   0.50\n");
        // 0.50 is written back as 0.5, and 202002011210 becomes 12:10Z.
        assertEquals("series location=hvh parameter=wl qualifiers=[obs]\n"
                + "  2020-02-01T12:00:00Z 0.45 flag=0\n"
                + "  2020-02-01T12:10:00Z 0.5 flag=0\n", run("NoosTimeSeriesServerParser", file.getPath()));
    }
}
