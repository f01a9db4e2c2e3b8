/*
 * Imports BC2000 files and exports them with the LMW serializer to a local line peer, then checks
 * the exact VWT commands sent. Location and parameter come from the L1_P1 style file name.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import nl.ixvodex.fews.system.importer.LocalLinePeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LmwTimeSeriesServerSerializerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void sendsRoundedValuesWithQualityAndSpanOfEquidistantSeries() throws Exception {
        File file = write(dir.getRoot(), "L1_P1.txt", "2024/01/01 00:00\t12.4\n2024/01/01 00:10\t13\n2024/01/01 00:20\tNaN\n");
        try (LocalLinePeer peer = new LocalLinePeer(command -> "OK")) {
            run("BC2000TimeSeriesParser", file.getPath(), "--export", "LmwTimeSeriesServerSerializer", "--destination", peer.url());
            // 12.4 rounds to 12 with quality 10, and the NaN at 00:20 goes out as 0/1. The +00:20
            // is the span from the first to the last time.
            assertEquals(Collections.singletonList("VWT LMW,L1,P1,+00:20,01-01-2024,00:00,12/10;13/10;0/1"), peer.getCommands());
        }
    }

    @Test
    public void seriesStartingAfterTheContentStartKeepsItsTimes() throws Exception {
        File in = dir.newFolder("in");
        write(in, "L1_P1.txt", "2024/01/01 00:00\t1\n2024/01/01 00:10\t2\n2024/01/01 00:20\t3\n");
        write(in, "L2_P1.txt", "2024/01/01 00:10\t7\n2024/01/01 00:20\t8\n");
        try (LocalLinePeer peer = new LocalLinePeer(command -> "OK")) {
            run("BC2000TimeSeriesParser", in.getPath(), "--export", "LmwTimeSeriesServerSerializer", "--destination", peer.url());
            // L2 starts at 00:10, so its command keeps that start and a +00:10 span rather than
            // being padded back to L1's 00:00 start.
            assertEquals(Arrays.asList("VWT LMW,L1,P1,+00:20,01-01-2024,00:00,1/10;2/10;3/10", "VWT LMW,L2,P1,+00:10,01-01-2024,00:10,7/10;8/10"), peer.getCommands());
        }
    }
}
