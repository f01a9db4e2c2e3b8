/*
 * Checks that the GrADS parser, given a directory, finds the .ctl description beside the .bin data
 * and reads one grid per time step. It also checks that the parser flips the rows so the northern
 * row comes first, and turns the UNDEF value into NaN.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GradsTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsBinWithCtlBesideItAndPutsNorthernRowFirst() throws Exception {
        // The control file declares a 2x2 grid starting at latitude 50 going north, two hourly
        // steps, UNDEF -999 and one variable, rain.
        write(dir.getRoot(), "rain.ctl", "UNDEF -999\nXDEF 2 LINEAR 10 0.5\nYDEF 2 LINEAR 50 0.5\nZDEF 1 LEVELS 1\n"
                + "TDEF 2 LINEAR 00z01jan2021 1hr\nVARS 1\nrain 0 99 r\nENDVARS\n");
        ByteBuffer bytes = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        // Eight floats make two time steps of four cells. In each step the southern row (1,2) is
        // stored before the northern row (3,4).
        for (float value : new float[]{1, 2, 3, 4, 5, -999, 7, 8}) bytes.putFloat(value);
        Files.write(new File(dir.getRoot(), "rain.bin").toPath(), bytes.array());
        // The first step comes out as [3,4,1,2] because the rows are swapped. In the second step
        // the -999 becomes NaN.
        assertEquals("series location=null parameter=rain\n"
                + "  2021-01-01T00:00:00Z [3.0, 4.0, 1.0, 2.0] flag=0\n"
                + "  2021-01-01T01:00:00Z [7.0, 8.0, 5.0, NaN] flag=0\n", run("GradsTimeSeriesParser", dir.getRoot().getPath()));
    }
}
