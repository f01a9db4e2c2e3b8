/*
 * Checks that the hourly WaterView parser takes location and hour from the file name and maps the
 * fields of one row to requested parameters by position.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TvaHourlyWaterViewCsvTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void takesLocationAndHourFromTheFileNameAndSkipsEmptyFields() throws Exception {
        // "KYH2020020112" gives location KYH and time 2020-02-01T12:00. The row has 46 fields, and
        // the second is empty.
        File file = write(dir.getRoot(), "KYH2020020112.csv", "1.5,,2.5" + ",0".repeat(42) + ",45.5\n");
        // The empty TailElev field yields no series, and Wv4 takes 45.5 from the 46th field.
        // Fields with no requested header, such as 2.5, are not output.
        assertEquals("series location=KYH parameter=HeadElev\n"
                + "  2020-02-01T12:00:00Z 1.5 flag=0\n"
                + "series location=KYH parameter=Wv4\n"
                + "  2020-02-01T12:00:00Z 45.5 flag=0\n",
                run("TvaHourlyWaterViewCsvTimeSeriesParser", file.getPath(), "--header", "KYH,HeadElev", "--header", "KYH,TailElev", "--header", "KYH,Wv4"));
    }
}
