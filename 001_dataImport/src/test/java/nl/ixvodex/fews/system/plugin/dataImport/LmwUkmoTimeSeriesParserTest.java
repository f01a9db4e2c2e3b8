/*
 * Checks that the UKMO parser finds the EA XML document embedded between plain text lines and
 * reads its values.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LmwUkmoTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsTheEaDocumentInsideTheText() throws Exception {
        File file = write(dir.getRoot(), "ukmo.txt", "UKMO message\n<?xml version=\"1.0\"?>\n<EATimeSeriesDataExchangeFormat>"
                + "<Station stationReference=\"S1\"><SetofValues parameter=\"H\" qualifier=\"Q\" units=\"m\" period=\"hour\">"
                + "<Value date=\"2024-01-01\" time=\"00:00:00\" flag1=\"3\">1.5</Value><Value date=\"2024-01-01\" time=\"01:00:00\">x</Value>"
                + "</SetofValues></Station></EATimeSeriesDataExchangeFormat>\nend of message\n");
        // With --time-zone GMT+01:00, local 2024-01-01 00:00 becomes 2023-12-31T23:00Z. flag1 3
        // becomes flag 3, and the non-numeric x becomes NaN with flag 9. The qualifier and unit
        // come from SetofValues.
        assertEquals("series location=S1 parameter=H qualifiers=[Q] unit=m\n"
                + "  2023-12-31T23:00:00Z 1.5 flag=3\n"
                + "  2024-01-01T00:00:00Z NaN flag=9\n", run("LmwUkmoTimeSeriesParser", file.getPath(), "--time-zone", "GMT+01:00"));
    }
}
