/*
 * Runs the SSE parser through the import runner on a three-line file and asks only for location L2
 * with parameter Q.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SseTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsQuotedRecordsAndKeepsOnlyWantedHeaders() throws Exception {
        File file = write(dir.getRoot(), "sse.txt", "* comment\nL1,1.5,15/03/2024 12:00:00,H\nL2,\"2.5\",15/03/2024 13:00:00,Q\n");
        // The comment line and the L1 record are absent. The quoted 2.5 is read as a number, and Q
        // appears as both parameter and unit.
        assertEquals("series location=L2 parameter=Q unit=Q\n"
                + "  2024-03-15T13:00:00Z 2.5 flag=0\n", run("SseTimeSeriesParser", file.getPath(), "--header", "L2,Q"));
    }
}
