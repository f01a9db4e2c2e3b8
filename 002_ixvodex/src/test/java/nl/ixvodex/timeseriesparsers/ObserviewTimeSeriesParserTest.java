/*
 * Checks that the Obserview parser reads semicolon-separated date, time and value columns where
 * values use a decimal comma.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObserviewTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsDecimalCommaWhenColumnsAreSemicolonSeparated() throws Exception {
        // The empty first line yields no value, and "01-02-2020" is read day first as 1 February.
        File file = write(dir.getRoot(), "st1.csv", "\n01-02-2020;10:00:00;1,5\n01-02-2020;10:15:00;2\n");
        // Location and parameter both come from the file name, and "1,5" is read as 1.5.
        assertEquals("series location=st1.csv parameter=st1.csv unit=-\n"
                + "  2020-02-01T10:00:00Z 1.5 flag=0\n"
                + "  2020-02-01T10:15:00Z 2.0 flag=0\n", run("ObserviewTimeSeriesParser", file.getPath()));
    }
}
