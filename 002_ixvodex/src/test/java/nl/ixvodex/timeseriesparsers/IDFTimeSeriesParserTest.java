/*
 * Checks that the IDF parser reads an equidistant binary grid with its trailing comment, first
 * from a normal file and then from a named pipe that delivers the bytes in two pieces. Both reads
 * must give the same output.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDFTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsEquidistantGridWithComment() throws Exception {
        // 88 bytes hold the header integers: 1271, 3 columns and 2 rows.
        ByteBuffer bytes = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN).putInt(1271).putInt(3).putInt(2);
        // The bounds 100..175 and 480..500 are followed by 1 and 6 and the nodata value -9999.
        for (float value : new float[]{100, 175, 480, 500, 1, 6, -9999}) bytes.putFloat(value);
        // Four zero bytes come before the cell sizes 25 and 10. The x range 75 is 3 cells of 25,
        // and the y range 20 is 2 cells of 10.
        bytes.put(new byte[4]).putFloat(25).putFloat(10);
        // Six cell values follow, row by row, and -9999 among them must become NaN.
        for (float value : new float[]{1, 2, 3, 4, -9999, 6}) bytes.putFloat(value);
        // The two integers and the four ASCII bytes that follow them make up the trailer, which
        // must come out as comment=abcd.
        bytes.putInt(1).putInt(1).put("abcd".getBytes("US-ASCII"));
        // 12 header bytes, 28 bounds bytes, 4 padding bytes, 8 step bytes, 24 value bytes and 12
        // trailer bytes add up to the 88 allocated.
        File file = new File(dir.getRoot(), "grid.idf");
        Files.write(file.toPath(), bytes.array());
        // The first cell centre is (100+25/2, 500-10/2) = (112.5, 495.0). No time is set, so the
        // epoch is used.
        String expected = "series location=null parameter=null geometry=grid 2x3 from (112.5, 495.0) step 25.0x10.0\n"
                + "  1970-01-01T00:00:00Z [1.0, 2.0, 3.0, 4.0, NaN, 6.0] flag=0 comment=abcd\n";
        assertEquals(expected, run("IDFTimeSeriesParser", file.getPath()));
        // the same file through a named pipe that delivers it in two pieces
        File pipe = new File(dir.getRoot(), "pipe.idf");
        // This needs the mkfifo command, and it must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening the pipe for writing blocks until the parser opens it for reading, so the
        // writing runs on its own thread. The 500 ms pause after 60 bytes makes the parser meet a
        // short read.
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(bytes.array(), 0, 60);
                out.flush();
                Thread.sleep(500);
                out.write(bytes.array(), 60, 28);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Making the writer a daemon keeps a writer that stays blocked from keeping the JVM alive.
        writer.setDaemon(true);
        writer.start();
        assertEquals(expected, run("IDFTimeSeriesParser", pipe.getPath()));
    }
}
