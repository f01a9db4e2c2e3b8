/*
 * Checks that the QPF parser reads precipitation blocks, one value per column, and spreads each
 * block evenly over six-hour steps counted from the forecast date.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QPFTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void splitsLongerBlocksOverSixHourSteps() throws Exception {
        // "PCPN 06-18" spans 12 hours, so 4.0 becomes 2.0 twice and 6.0 becomes 3.0 twice. The
        // forecast date comes from "01/02/20" read as 1 February 2020.
        File file = write(dir.getRoot(), "qpf.txt", "QPF\nPCPN 00-06\n1.0 2.0\nPCPN 06-18\n4.0 6.0\n\nEND OF DATA FOR 01/02/20\n");
        // Columns become locations C01 and C02, filled in through %d.
        String header = "series location=C0%d parameter=PCPN forecastTime=2020-02-01T00:00:00Z unit=mm\n";
        assertEquals(String.format(header, 1)
                + "  2020-02-01T06:00:00Z 1.0 flag=0\n"
                + "  2020-02-01T12:00:00Z 2.0 flag=0\n"
                + "  2020-02-01T18:00:00Z 2.0 flag=0\n"
                + String.format(header, 2)
                + "  2020-02-01T06:00:00Z 2.0 flag=0\n"
                + "  2020-02-01T12:00:00Z 3.0 flag=0\n"
                + "  2020-02-01T18:00:00Z 3.0 flag=0\n", run("QPFTimeSeriesParser", file.getPath()));
    }

    @Test
    public void blockEndingAtOrBeforeItsStartHourEndsNextDay() throws Exception {
        // "18-00" counts as six hours into the next day rather than minus eighteen, so 3.0 fills
        // the 06:00 step and the 00-06 block follows at 12:00.
        File file = write(dir.getRoot(), "qpf.txt", "PCPN 18-00\n3.0\nPCPN 00-06\n4.0\nEND OF DATA FOR 01/02/20\n");
        assertEquals("series location=C01 parameter=PCPN forecastTime=2020-02-01T00:00:00Z unit=mm\n"
                + "  2020-02-01T06:00:00Z 3.0 flag=0\n"
                + "  2020-02-01T12:00:00Z 4.0 flag=0\n", run("QPFTimeSeriesParser", file.getPath()));
    }
}
