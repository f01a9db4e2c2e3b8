/*
 * Checks that AoClimateIndexTimeSeriesParser reads a month-header text file as one value per
 * filled month column of each year row.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AoClimateIndexTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsMonthColumnsOfEachYear() throws Exception {
        // The note line yields nothing. 2021 has only its second column filled, so February is the
        // only month expected for that year.
        File file = write(dir.getRoot(), "ao.txt", "      Jan    Feb    Mar    Apr    May    Jun    Jul    Aug    Sep    Oct    Nov    Dec\n"
                + "2020  1.234 -0.500\nnote\n2021         0.750\n");
        assertEquals("series location=null parameter=null\n"
                + "  2020-01-01T00:00:00Z 1.234 flag=0\n"
                + "  2020-02-01T00:00:00Z -0.5 flag=0\n"
                + "  2021-02-01T00:00:00Z 0.75 flag=0\n", run("AoClimateIndexTimeSeriesParser", file.getPath()));
    }
}
