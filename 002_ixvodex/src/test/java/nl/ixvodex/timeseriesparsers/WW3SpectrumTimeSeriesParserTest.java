/*
 * Checks that WW3SpectrumTimeSeriesParser reads the frequency and direction axes from the header
 * and then one spectrum per time block for each station. The station name keeps its padding, and
 * its latitude and longitude become a point geometry.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WW3SpectrumTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsAxesAndASpectrumPerTimeAndStation() throws Exception {
        // The header gives 2 frequencies and 2 directions, so each block holds four values. They
        // are written on one line in the first block and across two lines in the second, so the
        // reader must not depend on the line layout.
        File file = write(dir.getRoot(), "ww3.spc", "$ comment\n'WAVEWATCH III SPECTRA'  2  2  1 'x'\n  0.04 0.05\n  1.571 0.000\n"
                + "20110310 000000\n'STATION1  ' -43.40 -70.60\n0.1 0.2 0.3 0.4\n"
                + "20110310 060000\n'STATION1  ' -43.40 -70.60\n1.1 1.2\n1.3 1.4\n");
        // The values are reordered from the file order 0.1 0.2 0.3 0.4 to 0.3 0.1 0.4 0.2, and the
        // second block follows the same pattern.
        assertEquals("series location=STATION1   parameter=EnDens unit=J/m2/Hz/degr geometry=point (-70.6, -43.4, 0.0)"
                + " domainAxes=[[0.04, 0.05], [270.01166, 180.0]]\n"
                + "  2011-03-10T00:00:00Z [0.3, 0.1, 0.4, 0.2] flag=0\n"
                + "  2011-03-10T06:00:00Z [1.3, 1.1, 1.4, 1.2] flag=0\n", run("WW3SpectrumTimeSeriesParser", file.getPath()));
    }
}
