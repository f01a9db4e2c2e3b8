/*
 * Checks that CorpsFlowsheetTimeSeriesParser spreads a row's values over the days after the start
 * date.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CorpsFlowsheetTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void putsRowValuesOnTheDaysAfterTheStartDate() throws Exception {
        // Start_Date gives the forecast time, and LOC1 the location. Each number on the Q row
        // falls one day later than the one before, starting the day after the start date.
        File file = write(dir.getRoot(), "corps.txt", "hdr\nStart_Date: 2021-01-01\n2\nLOC1\nQ 10 20\n");
        assertEquals("series location=LOC1 parameter=Q forecastTime=2021-01-01T00:00:00Z\n"
                + "  2021-01-02T00:00:00Z 10.0 flag=0\n"
                + "  2021-01-03T00:00:00Z 20.0 flag=0\n", run("CorpsFlowsheetTimeSeriesParser", file.getPath()));
    }
}
