/*
 * Checks that the GSOD parser reads a fixed-column daily row, maps the requested parameters for
 * one station, and turns missing markers into NaN.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsodTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsFixedColumnsAndMissingMarkers() throws Exception {
        // The file name starts with the station number 010010. A header line is followed by one
        // fixed-width record for 2021-02-08.
        File file = write(dir.getRoot(), "010010-99999-2021.op", "STN--- WBAN   YEARMODA    TEMP\n"
                + "010010 99999  20210208    23.4 24  9999.9  0  1012.3     9999.9       6.2       5.1       9.9  999.9"
                + "    30.2*   17.6   0.12G 999.9  010000\n");
        // TEMP 23.4 is read as is. DEWP 9999.9 becomes NaN. PRCP keeps 0.12 without its trailing
        // letter. RAIN 1.0 matches the 1 in the second place of the trailing 010000 field.
        assertEquals("series location=010010 parameter=TEMP\n"
                + "  2021-02-08T00:00:00Z 23.4 flag=0\n"
                + "series location=010010 parameter=DEWP\n"
                + "  2021-02-08T00:00:00Z NaN flag=0\n"
                + "series location=010010 parameter=PRCP\n"
                + "  2021-02-08T00:00:00Z 0.12 flag=0\n"
                + "series location=010010 parameter=RAIN\n"
                + "  2021-02-08T00:00:00Z 1.0 flag=0\n", run("GsodTimeSeriesParser", file.getPath(),
                "--header", "010010,TEMP", "--header", "010010,DEWP", "--header", "010010,PRCP", "--header", "010010,RAIN"));
    }
}
