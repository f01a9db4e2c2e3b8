/*
 * Checks that the daily WaterView CSV parser skips the columns labelled P41 and P42. It still
 * reads the columns after them in place, and takes the location from the file extension.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TvaDailyWaterViewCsvTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void skipsColumns41And42AndTakesTheLocationFromTheExtension() throws Exception {
        StringBuilder names = new StringBuilder("Date,Time");
        StringBuilder row = new StringBuilder("02-01-2020,8:00:00");
        // Builds the columns P2 to P43 with value i.5 each, so every value tells its column.
        for (int i = 2; i < 44; i++) {
            names.append(",P").append(i);
            row.append(',').append(i).append(".5");
        }
        // The extension KYH is the location.
        File file = write(dir.getRoot(), "water.KYH", names + "\n" + row + "\n");
        // The requested P41 gives no series. "02-01-2020" is read month first as 1 February, and
        // the single-digit hour "8:00:00" is accepted.
        assertEquals("series location=KYH parameter=P2\n"
                + "  2020-02-01T08:00:00Z 2.5 flag=0\n"
                + "series location=KYH parameter=P43\n"
                + "  2020-02-01T08:00:00Z 43.5 flag=0\n",
                run("TvaDailyWaterViewCsvTimeSeriesParser", file.getPath(), "--header", "KYH,P2", "--header", "KYH,P41", "--header", "KYH,P43"));
    }
}
