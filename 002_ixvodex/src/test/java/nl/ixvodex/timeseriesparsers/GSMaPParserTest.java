/*
 * Checks that the GSMaP parser reads a raw file of little-endian floats as one grid. The grid
 * shape comes from --grid and the time from --time-zero.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GSMaPParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsOneLittleEndianGridAtTimeZero() throws Exception {
        File file = new File(dir.getRoot(), "gsmap.dat");
        // Four 4-byte floats, 16 bytes in all, fill a 2x2 grid. The bytes are written
        // little-endian, so a big-endian read would scramble the values.
        Files.write(file.toPath(), ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(1.25f).putFloat(-99).putFloat(3).array());
        // -99 is passed through as -99.0 rather than turned into NaN.
        assertEquals("series location=null parameter=null\n"
                + "  2021-01-01T06:00:00Z [0.5, 1.25, -99.0, 3.0] flag=0\n",
                run("GSMaPParser", file.getPath(), "--grid", "2,2,100,10,0.1,0.1", "--time-zero", "2021-01-01T06:00"));
    }
}
