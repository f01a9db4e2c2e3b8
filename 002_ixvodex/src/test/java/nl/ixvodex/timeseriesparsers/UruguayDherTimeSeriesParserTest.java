/*
 * Checks that UruguayDherTimeSeriesParser, whose lines hold only a location and a value, takes the
 * time for the values from the file name.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayDherTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void takesTheTimeFromTheFileName() throws Exception {
        // The name DC_20111003_1548 gives 2011-10-03 at 15:48 UTC. Renaming the file here changes
        // the expected time.
        File file = write(dir.getRoot(), "DC_20111003_1548.txt", "HERCOL004\t29\n");
        assertEquals("series location=HERCOL004 parameter=null\n"
                + "  2011-10-03T15:48:00Z 29.0 flag=0\n", run("UruguayDherTimeSeriesParser", file.getPath()));
    }
}
