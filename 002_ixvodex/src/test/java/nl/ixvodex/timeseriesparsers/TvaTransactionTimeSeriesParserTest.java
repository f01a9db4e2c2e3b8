/*
 * Checks that the TVA transaction parser splits each fixed key into parameter, location and time,
 * and reads the value after the space.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TvaTransactionTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void splitsKeyIntoParameterLocationAndTime() throws Exception {
        // In "HWKYH00001202002011200" the first two characters are the parameter HW and the next
        // eight the location. The rest, 202002011200, is yyyyMMddHHmm.
        File file = write(dir.getRoot(), "tva.txt", "HWKYH00001202002011200 354.2\nTWKYH00002202002011200 12\n");
        assertEquals("series location=KYH00001 parameter=HW\n"
                + "  2020-02-01T12:00:00Z 354.2 flag=0\n"
                + "series location=KYH00002 parameter=TW\n"
                + "  2020-02-01T12:00:00Z 12.0 flag=0\n", run("TvaTransactionTimeSeriesParser", file.getPath()));
    }
}
