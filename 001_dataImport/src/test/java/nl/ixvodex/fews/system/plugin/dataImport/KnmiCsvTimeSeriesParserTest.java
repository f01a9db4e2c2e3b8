/*
 * Reads a KNMI CSV file through the import runner. The comment line is skipped, a
 * station,date,value row lands at midnight, and a station,date,time,value row with the unpadded
 * time 930 lands at 09:30, both under location 260.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KnmiCsvTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsDailyAndUnpaddedTimeRows() throws Exception {
        File file = write(dir.getRoot(), "knmi.csv", "# comment\n260,20240315,1.5\n260,20240315,930,2.0\n");
        assertEquals("series location=260 parameter=null\n"
                + "  2024-03-15T00:00:00Z 1.5 flag=0\n"
                + "  2024-03-15T09:30:00Z 2.0 flag=0\n", run("KnmiCsvTimeSeriesParser", file.getPath()));
    }
}
