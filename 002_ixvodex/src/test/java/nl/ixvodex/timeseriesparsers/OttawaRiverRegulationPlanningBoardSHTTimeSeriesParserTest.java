/*
 * Checks that the SHT parser splits one row of daily flows into observed and simulated series at
 * the column that holds the asterisk.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OttawaRiverRegulationPlanningBoardSHTTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void splitsObservedAndSimulatedDaysAtAsterisk() throws Exception {
        // In "a b * c d" the asterisk is the third field, so in "L1 Q 10 11 -1 12 13" the -1 under
        // it is dropped. The two values before it are the two days before the forecast date
        // 2020-05-10, and the two after it start on that date.
        File file = write(dir.getRoot(), "sht.txt", "PREVISION 2020-05-10\nDEBITS-MESURÉE\nx\na b * c d\nx\nx\nx\nL1 Q 10 11 -1 12 13\nFIN\n");
        // Only the simulated series carries the forecast time, and all days are stamped at 05:00Z.
        assertEquals("series location=L1 parameter=Q qualifiers=[Obs]\n"
                + "  2020-05-08T05:00:00Z 10.0 flag=0\n"
                + "  2020-05-09T05:00:00Z 11.0 flag=0\n"
                + "series location=L1 parameter=Q qualifiers=[Sim] forecastTime=2020-05-10T05:00:00Z\n"
                + "  2020-05-10T05:00:00Z 12.0 flag=0\n"
                + "  2020-05-11T05:00:00Z 13.0 flag=0\n", run("OttawaRiverRegulationPlanningBoardSHTTimeSeriesParser", file.getPath()));
    }
}
