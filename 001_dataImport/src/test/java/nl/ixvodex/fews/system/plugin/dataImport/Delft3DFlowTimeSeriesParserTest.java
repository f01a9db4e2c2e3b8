/*
 * Checks that Delft3DFlowTimeSeriesParser reads one station's water levels from a definition and
 * data file pair written into a temporary folder.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Delft3DFlowTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsTheWantedStationFromTheHistoryFileStartingBeforeTenOClock() throws Exception {
        // the NEFIS stand-in's text layout: ITDATE 2024-01-01 09:30:00, steps of TUNIT 60 s x DT 1 at ITHISC 0
        // and 10, water levels ZWL of S1 and S2 per step
        write(dir.getRoot(), "trih-run.def", "group his-const 1\nelement ITDATE integer 2\nelement TUNIT real 1\n"
                + "element DT real 1\nelement NAMST character 2\ngroup his-info-series 2\nelement ITHISC integer 1\n"
                + "group his-series 2\nelement ZWL real 2\n");
        // Traced: date 20240101 and time 93000 give 09:30:00; a step unit of 60 s times DT 1 turns
        // ITHISC 0 and 10 into 09:30 and 09:40; ZWL holds S1 then S2 per step, so S2 gets 2 and 4.
        write(dir.getRoot(), "trih-run.dat", "20240101\n93000\n60\n1\nS1\nS2\n0\n10\n1\n2\n3\n4\n");
        assertEquals("series location=S2 parameter=ZWL\n"
                + "  2024-01-01T09:30:00Z 2.0 flag=0\n"
                + "  2024-01-01T09:40:00Z 4.0 flag=0\n",
                run("Delft3DFlowTimeSeriesParser", dir.getRoot().getPath(), "--header", "S2,ZWL"));
    }
}
