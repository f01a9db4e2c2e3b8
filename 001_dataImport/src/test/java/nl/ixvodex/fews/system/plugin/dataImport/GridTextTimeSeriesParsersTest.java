/*
 * Runs text-format grid parsers end to end through the shared import runner and compares the
 * printed series with fixed text. Each test writes a small input file into a temporary folder and
 * calls run with the parser name, the file and options such as --grid or --header. It then asserts
 * on the whole output or on the exception message.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text parsers that fill grids, run through the import runner (the grid comes from --grid rows,cols,x,y,dx,dy).
 */
public class GridTextTimeSeriesParsersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void cosmo7corGathersCellsPerValidTimeAndFlipsRows() throws Exception {
        // Both dmo and met rows count. Point 1 at 06:00 lands in the second cell and point 2 in
        // the first, so the two rows come out reversed. The nil value, and any point without a row
        // at a valid time, becomes NaN. The forecast time comes from the MODEL RUNTIME line.
        File file = write(dir.getRoot(), "cosmo.txt", "# comment\nDATA PROCESSING|VALID_TIME|PARAM|POINT INDEX|VALUE\nMODEL RUNTIME: 2024031500\n"
                + "dmo|24031506|TOT_PREC|1|0.5\ndmo|24031506|TOT_PREC|2|nil\nmet|24031507|TOT_PREC|2|1.25\n");
        assertEquals("series location=COSMO7_COR parameter=TOT_PREC forecastTime=2024-03-15T00:00:00Z geometry=grid 2x1 from (4.0, 52.0) step 1.0x1.0\n"
                + "  2024-03-15T06:00:00Z [NaN, 0.5] flag=0\n"
                + "  2024-03-15T07:00:00Z [1.25, NaN] flag=0\n", run("Cosmo7corTimeSeriesParser", file.getPath(), "--grid", "2,1,4,52,1,1"));
    }

    @Test
    public void cosmo7corFailsOnAHeaderWithoutTheModelRuntime() throws Exception {
        File file = write(dir.getRoot(), "cosmo.txt", "DATA PROCESSING|VALID_TIME|PARAM|POINT INDEX|VALUE\ndmo|24031506|TOT_PREC|1|0.5\ndmo|24031506|TOT_PREC|2|0.7\n");
        try {
            // If run returns, fail throws an AssertionError, which catching Exception does not
            // intercept, so the test passes only when the parser throws with this message.
            fail(run("Cosmo7corTimeSeriesParser", file.getPath(), "--grid", "2,1,4,52,1,1"));
        } catch (Exception e) {
            assertEquals("Cannot parse COSMO7_corrected time series data: the file header lacks a required field or the model runtime.", e.getMessage());
        }
    }

    @Test
    public void dwdExpandsRunLengthAndPlainBlocksAndFlipsSouthWestRows() throws Exception {
        // The first block, whose header has an extra trailing field, is read as count/value pairs:
        // 4 times 12, then 2 times 15. With SW, its three two-cell rows reverse to
        // 15,15,12,12,12,12. The plain second block, 1 to 6, reverses by row to 5,6,3,4,1,2.
        File file = write(dir.getRoot(), "dwd.txt", "2403150000TT     6   2\n   4   12   2   15\n2403150000TT    12\n    1    2    3    4    5\n    6\n");
        assertEquals("series location=null parameter=TT forecastTime=2024-03-15T00:00:00Z geometry=grid 3x2 from (4.0, 52.0) step 1.0x1.0\n"
                + "  2024-03-15T00:00:00Z NaN flag=0\n"
                + "  2024-03-15T06:00:00Z [15.0, 15.0, 12.0, 12.0, 12.0, 12.0] flag=0\n"
                + "  2024-03-15T12:00:00Z [5.0, 6.0, 3.0, 4.0, 1.0, 2.0] flag=0\n", run("DwdTimeSeriesParser", "9", "SW", file.getPath(), "--grid", "3,2,4,52,1,1"));
    }

    @Test
    public void mosmPassesWholeHourSeriesAsOneRowGrids() throws Exception {
        StringBuilder text = new StringBuilder("MoSM\n2\n3\n");
        for (String series : new String[]{"    6    0 15  3 2024\n", "    7    0 15  3 2024   30\n"}) {
            text.append(series);
            for (int count : new int[]{65, 30, 36}) {
                // Writes right-aligned 8-wide integers, ten per line, with a line break after each
                // tenth value and after the last value of a block.
                for (int i = 0; i < count; i++) text.append(String.format(i % 10 == 9 || i == count - 1 ? "%8d\n" : "%8d", i));
            }
        }
        File file = write(dir.getRoot(), "mosm.txt", text.append("*\n").toString());
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < 36; i++) values.append(i == 0 ? "[" : ", ").append(i).append(".0");
        // Only the 36-value block of the first series shows up, as one 1x36 row. The second
        // series, whose header carries the trailing 30, adds nothing to the expected output.
        assertEquals("series location=MoSM3 parameter=VWind forecastTime=2024-03-15T00:00:00Z unit=m/s geometry=grid 1x36 from (63.444443, -12.416667) step 1.0x1.0\n"
                + "  2024-03-15T06:00:00Z " + values + "] flag=0\n", run("MosmTimeSeriesParser", "NW", file.getPath(), "--header", "MoSM3,VWind"));
    }

    @Test
    public void smaComposesPrecipitationAndWindSpeedWhenWanted() throws Exception {
        StringBuilder text = new StringBuilder("SMA\n 2024 03 15 00\n 2 cols\n 2 rows\n grid HSURF\n 10 20 30 40\n");
        String[][] blocks = {{"RAIN_GSP", "   1.0   2.0   3.0-999.0"}, {"RAIN_CON", "   0.5   0.5   0.5   0.5"}, {"SNOW_GSP", "   0.0   0.0   0.0   0.0"},
                {"SNOW_CON", "   1.0   1.0   1.0   1.0"}, {"U_10M", "   3.0   0.0   1.0   1.0"}, {"V_10M", "   4.0   2.0   0.0   1.0"}};
        // The F6.1 fields are fixed width, so -999.0 sits directly against 3.0. Precipitation sums
        // the four rain and snow fields per cell, e.g. 1.0+0.5+0.0+1.0=2.5, and -999 gives NaN.
        // Wind speed is sqrt(u*u+v*v), so 3 and 4 give 5. SW swaps the two rows.
        for (String[] block : blocks) text.append(" 2024 03 15 06 0 " + block[0] + " a b c d e f g h (F6.1)\n" + block[1] + "\n");
        File file = write(dir.getRoot(), "sma.txt", text.toString());
        assertEquals("series location=null parameter=PRECIPITATION forecastTime=2024-03-15T00:00:00Z geometry=grid 2x2 without coordinates\n"
                + "  2024-03-15T06:00:00Z [4.5, NaN, 2.5, 3.5] flag=0\n"
                + "series location=null parameter=WIND_SPEED forecastTime=2024-03-15T00:00:00Z geometry=grid 2x2 without coordinates\n"
                + "  2024-03-15T06:00:00Z [1.0, 1.4142135, 5.0, 2.0] flag=0\n",
                run("SmaTimeSeriesParser", "SW", file.getPath(), "--header", "G,PRECIPITATION", "--header", "G,WIND_SPEED"));
    }

    @Test
    public void wrfGradsFilesEachGridUnderTheForecastTimeOfItsRun() throws Exception {
        // The Z suffix adds hours to the run time, so 2020010100Z6 is 06:00 of the 00:00 run,
        // while 2020010112Z0 opens a second series. The point at x 5.1 fills the second cell,
        // unfilled cells stay 0.0, and 99999 becomes NaN.
        File file = write(dir.getRoot(), "wrf.txt", "t x y T2(K)\n2020010100Z0 4 52 280.5\n2020010100Z6 5.1 52 281.5\n2020010112Z0 4 52 99999\n");
        assertEquals("series location=null parameter=T2 forecastTime=2020-01-01T00:00:00Z unit=K\n"
                + "  2020-01-01T00:00:00Z [280.5, 0.0] flag=0\n  2020-01-01T06:00:00Z [0.0, 281.5] flag=0\n"
                + "series location=null parameter=T2 forecastTime=2020-01-01T12:00:00Z unit=K\n"
                + "  2020-01-01T12:00:00Z [NaN, 0.0] flag=0\n", run("WRFGradsTimeSeriesParser", file.getPath(), "--grid", "1,2,4,52,1,1"));
    }

    @Test
    public void dhiLawrReadsTheAsciiGridUnderTheHeaderOfTheFileName() throws Exception {
        File file = write(dir.getRoot(), "LAWR_Rain_Loc1_202001011200.asc", "ncols 3\nnrows 2\nxllcorner 10\nyllcorner 50\ncellsize 0.5\n"
                + "NODATA_value -9999\n1.5,2,-9999\n4,5,6.25\n");
        // Location, parameter and time come from the file name. The origin is the centre of the
        // top-left cell: 10+0.5/2=10.25 and 50+(2-1)*0.5+0.5/2=50.75. The value -9999 equals
        // NODATA_value and becomes NaN.
        assertEquals("series location=Loc1 parameter=Rain geometry=grid 2x3 from (10.25, 50.75) step 0.5x0.5\n"
                + "  2020-01-01T12:00:00Z [1.5, 2.0, NaN, 4.0, 5.0, 6.25] flag=0\n", run("DhiLawrArcInfoAsciiGridTimeSeriesParser", file.getPath()));
    }
}
