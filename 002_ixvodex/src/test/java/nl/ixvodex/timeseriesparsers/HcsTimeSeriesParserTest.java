/*
 * Checks that the HCS CSV parser reads the local time offset from a leading comment line and
 * applies it to timestamps without a zone. It also checks that quoted fields, including a comment
 * with a comma, are read.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HcsTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsLocalTimesWithOffsetFromCommentLine() throws Exception {
        // The first row's timestamp ends in Z and needs no offset. The second row is fully quoted,
        // has a local time, an empty flag and a comment holding a comma.
        File file = write(dir.getRoot(), "hcs.csv", "# H : Local ObsTime Offset : -05:00\n\n"
                + "a,WL,0,b,LOC1,2020-01-01T00:00:00Z,1.5,c,m,3600,0,note\n"
                + "\"a\",\"WL\",\"0\",\"b\",\"LOC1\",\"2020-01-01T01:00:00\",\"2.5\",\"c\",\"m\",\"3600\",\"\",\"a, b\"\n");
        // Local 01:00 at offset -05:00 becomes 06:00Z, while the Z time stays 00:00Z. The empty
        // flag gives flag 0, and the quoted "a, b" survives as one comment.
        assertEquals("series location=LOC1 parameter=WL unit=m\n"
                + "  2020-01-01T00:00:00Z 1.5 flag=0 comment=note\n"
                + "  2020-01-01T06:00:00Z 2.5 flag=0 comment=a, b\n", run("HcsTimeSeriesParser", file.getPath()));
    }
}
