/*
 * Checks that the SWAN spectrum parser reads 1D and 2D spectra into one series per quantity. The
 * point comes from the location block and the frequency and direction axes from domainAxes. Values
 * equal to a quantity's exception value become NaN.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwanSpectrumTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void reads1DSpectraPerQuantity() throws Exception {
        // One time, one lon/lat point and two frequencies; each quantity gives name, unit and
        // exception value. Each frequency row after LOCATION holds one column per quantity.
        File file = write(dir.getRoot(), "a.sp1", "SWAN   1\n$ comment\nTIME\n     1\nLONLAT\n     1\n    4.000000   52.000000\n"
                + "AFREQ\n     2\n    0.1000\n    0.2000\nQUANT\n     2\nVaDens\nm2/Hz\n    -0.9900E+02\nCDIR\ndegr\n  -0.9999E+03\n"
                + "20200201.120000\nLOCATION     1\n    0.5000E-01  270.5\n    -0.9900E+02  -999.9\n");
        // -0.9900E+02 equals the VaDens exception value and -999.9 equals the CDIR one, so both
        // are NaN; the point gets z 0.0.
        assertEquals("series location=null parameter=VaDens unit=m2/Hz geometry=point (4.0, 52.0, 0.0) domainAxes=[[0.1, 0.2]]\n"
                + "  2020-02-01T12:00:00Z [0.05, NaN] flag=0\n"
                + "series location=null parameter=CDIR unit=degr geometry=point (4.0, 52.0, 0.0) domainAxes=[[0.1, 0.2]]\n"
                + "  2020-02-01T12:00:00Z [270.5, NaN] flag=0\n", run("SwanSpectrumTimeSeriesParser", file.getPath()));
    }

    @Test
    public void reads2DSpectrumScaledByFactorAtTimeZero() throws Exception {
        // The 2D file has no TIME block, so the time comes from --time-zero. Its two frequency
        // rows of three directions are integers to be multiplied by FACTOR 0.01.
        File file = write(dir.getRoot(), "a.sp2", "SWAN   1\nLOCATIONS\n     1\n  1000.0  2000.0\nRFREQ\n     2\n    0.1000\n    0.2000\n"
                + "NDIR\n     3\n   0.0\n 120.0\n 240.0\nQUANT\n     1\nVaDens\nm2/Hz/degr\n   -99\nFACTOR\n 0.01\n   1  2  3\n   4 -99  6\n");
        // The six values run frequency by frequency: 1 times 0.01 gives 0.01, and -99 matches the
        // exception value and stays NaN.
        assertEquals("series location=null parameter=VaDens unit=m2/Hz/degr geometry=point (1000.0, 2000.0, 0.0) domainAxes=[[0.1, 0.2], [0.0, 120.0, 240.0]]\n"
                + "  2020-02-01T00:00:00Z [0.01, 0.02, 0.03, 0.04, NaN, 0.06] flag=0\n",
                run("SwanSpectrumTimeSeriesParser", file.getPath(), "--time-zero", "2020-02-01T00:00"));
    }
}
