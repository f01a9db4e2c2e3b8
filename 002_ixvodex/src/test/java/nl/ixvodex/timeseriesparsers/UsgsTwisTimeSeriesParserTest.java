/*
 * Checks that UsgsTwisTimeSeriesParser reads lines that start with .A into a station, a yyMMdd
 * date, a DH time and slash-separated parameter and value groups, and ignores other lines.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsgsTwisTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsParameterValueGroupsAndSkipsMalformedLines() throws Exception {
        // The header line and the bad line must be skipped without failing. The /X group gives no
        // series, and NAN becomes NaN for QR.
        File file = write(dir.getRoot(), "twis.txt", "header\n.A STA1 110310 DH1200/X/HG 5.2/QR NAN\nbad line\n");
        assertEquals("series location=STA1 parameter=HG\n"
                + "  2011-03-10T12:00:00Z 5.2 flag=0\n"
                + "series location=STA1 parameter=QR\n"
                + "  2011-03-10T12:00:00Z NaN flag=0\n", run("UsgsTwisTimeSeriesParser", file.getPath()));
    }
}
