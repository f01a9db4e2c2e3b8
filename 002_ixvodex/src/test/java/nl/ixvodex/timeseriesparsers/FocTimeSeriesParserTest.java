/*
 * Checks that the FOC parser takes the location and forecast time from the file name and reads
 * dd/MM/yyyy HH:mm lines in the given time zone. A name without a location part must fail.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FocTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsLocationAndForecastTimeFromFileName() throws Exception {
        // From L1_x_202101010000 the part before the last underscore, L1_x, becomes the location
        // and the trailing digits become the forecast time. The parameter comes out as none.
        File file = write(dir.getRoot(), "L1_x_202101010000.txt", "01/01/2021 00:00 1.5\n01/01/2021 06:00 2.5\n");
        assertEquals("series location=L1_x parameter=none forecastTime=2021-01-01T00:00:00Z\n"
                + "  2021-01-01T00:00:00Z 1.5 flag=0\n"
                + "  2021-01-01T06:00:00Z 2.5 flag=0\n", run("FocTimeSeriesParser", file.getPath(), "--time-zone", "GMT"));
    }

    /**
     * This name holds only the time, so the import must throw.
     */
    @Test(expected = Exception.class)
    public void rejectsNameWithoutLocation() throws Exception {
        run("FocTimeSeriesParser", write(dir.getRoot(), "202101010000.txt", "").getPath());
    }
}
