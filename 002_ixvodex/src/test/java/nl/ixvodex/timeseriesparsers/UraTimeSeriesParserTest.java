/*
 * Checks that UraTimeSeriesParser, run through ImportTestSupport on a semicolon-separated file in
 * a temporary folder, splits the first field into a four-character location and a parameter and
 * turns each trailing quality word into a flag.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UraTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void mapsQualityWordsToFlags() throws Exception {
        // The four lines use BUENO, NO DATO, MALA with a trailing space, and an unknown word X.
        // Values use a decimal comma, so 12,5 must read as 12.5, and 10/03/11 is read day first
        // with a two-digit year.
        File file = write(dir.getRoot(), "ura.txt", "ABCD0001PARAM;10/03/11 12:00;12,5;BUENO\nABCD0001PARAM;10/03/11 13:00;7;NO DATO\n"
                + "ABCD0001PARAM;10/03/11 14:00;13,5;MALA \nABCD0001PARAM;10/03/11 15:00;14,5;X\n");
        // The expected flags are 0, 9, 3 and 6 in line order. The NO DATO line gives NaN even
        // though its value field holds 7.
        assertEquals("series location=ABCD parameter=PARAM\n"
                + "  2011-03-10T12:00:00Z 12.5 flag=0\n"
                + "  2011-03-10T13:00:00Z NaN flag=9\n"
                + "  2011-03-10T14:00:00Z 13.5 flag=3\n"
                + "  2011-03-10T15:00:00Z 14.5 flag=6\n", run("UraTimeSeriesParser", file.getPath()));
    }
}
