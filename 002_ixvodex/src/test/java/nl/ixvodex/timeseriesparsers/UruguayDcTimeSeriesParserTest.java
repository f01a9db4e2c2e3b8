/*
 * Checks that UruguayDcTimeSeriesParser reads a tab-separated line of location, day-first date and
 * value as one daily value.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayDcTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsDailyValues() throws Exception {
        // The line has no time field, so 14/11/2011 must land on midnight UTC of 14 November.
        File file = write(dir.getRoot(), "dc.txt", "DC210\t14/11/2011\t35.0\n");
        assertEquals("series location=DC210 parameter=null\n"
                + "  2011-11-14T00:00:00Z 35.0 flag=0\n", run("UruguayDcTimeSeriesParser", file.getPath()));
    }
}
