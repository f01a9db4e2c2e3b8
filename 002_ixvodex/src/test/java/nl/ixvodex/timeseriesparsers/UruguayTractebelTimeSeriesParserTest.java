/*
 * Checks that UruguayTractebelTimeSeriesParser splits each tab-separated line into four series for
 * one station. Nivel, Volume, Afluente and Defluente come from the fourth to seventh fields, in
 * that order.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayTractebelTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsFourParametersPerLine() throws Exception {
        // The last field is nan. It must become a NaN value in Defluente, and the other three
        // values on the line must still be read.
        File file = write(dir.getRoot(), "tractebel.txt", "TRMAC001\t03/10/2011\t12:00\t479.39\t95.52\t1012.0\tnan\n");
        // Series are printed in field order. Day-first 03/10/2011 becomes 3 October.
        assertEquals("series location=TRMAC001 parameter=Nivel\n"
                + "  2011-10-03T12:00:00Z 479.39 flag=0\n"
                + "series location=TRMAC001 parameter=Volume\n"
                + "  2011-10-03T12:00:00Z 95.52 flag=0\n"
                + "series location=TRMAC001 parameter=Afluente\n"
                + "  2011-10-03T12:00:00Z 1012.0 flag=0\n"
                + "series location=TRMAC001 parameter=Defluente\n"
                + "  2011-10-03T12:00:00Z NaN flag=0\n", run("UruguayTractebelTimeSeriesParser", file.getPath()));
    }
}
