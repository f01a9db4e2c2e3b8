/*
 * Checks that the NWS datacard hindcast parser turns each year of a card file into an ensemble
 * member over the same forecast times. Missing values are dropped, and an accumulated value is
 * spread over the steps it covers.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NwsDataCardHindcastTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsEachYearAsMemberAndSpreadsAccumulatedValues() throws Exception {
        // Each card line starts with month 03 and a two-digit year, so 0348 is member 1948 and
        // 0349 is member 1949. The step is 24 hours.
        File file = write(dir.getRoot(), "20100301.txt", "$ MISSING DATA=-999.00 ACCUMULATED DATA=-998.00\n"
                + "DATACARD      SQIN      CMSD 24   LOC1\n03  1948 03   1949  3   F9.2\n"
                + "LOC1        0348   1     1.00     2.00  -999.00\nLOC1        0349   1     4.00  -998.00     6.00\n");
        // A file named 20100301 gives the forecast time 2010-03-02T12:00Z, which is also the first
        // value time.
        String header = "series location=LOC1 parameter=SQIN ensembleMember=%d forecastTime=2010-03-02T12:00:00Z unit=CMSD\n";
        // For 1948 the -999 is missing and gets no point. For 1949 the -998 marks accumulation,
        // and the next value 6 is split over two days as 3 and 3.
        assertEquals(String.format(header, 1948)
                + "  2010-03-02T12:00:00Z 1.0 flag=0\n"
                + "  2010-03-03T12:00:00Z 2.0 flag=0\n"
                + String.format(header, 1949)
                + "  2010-03-02T12:00:00Z 4.0 flag=0\n"
                + "  2010-03-03T12:00:00Z 3.0 flag=0\n"
                + "  2010-03-04T12:00:00Z 3.0 flag=0\n", run("NwsDataCardHindcastTimeSeriesParser", file.getPath()));
    }

    /**
     * In 1948 the last value is -998, so no later value closes the accumulation.
     */
    @Test
    public void dropsAccumulatedTimesHeldAtTheEndOfAMember() throws Exception {
        File file = write(dir.getRoot(), "20100301.txt", "$ MISSING DATA=-999.00 ACCUMULATED DATA=-998.00\n"
                + "DATACARD      SQIN      CMSD 24   LOC1\n03  1948 03   1949  3   F9.2\n"
                + "LOC1        0348   1     1.00     2.00  -998.00\nLOC1        0349   1     4.00     5.00     6.00\n");
        String header = "series location=LOC1 parameter=SQIN ensembleMember=%d forecastTime=2010-03-02T12:00:00Z unit=CMSD\n";
        // 1948 then stops after two points, and 1949 keeps its plain values 4, 5 and 6.
        assertEquals(String.format(header, 1948)
                + "  2010-03-02T12:00:00Z 1.0 flag=0\n"
                + "  2010-03-03T12:00:00Z 2.0 flag=0\n"
                + String.format(header, 1949)
                + "  2010-03-02T12:00:00Z 4.0 flag=0\n"
                + "  2010-03-03T12:00:00Z 5.0 flag=0\n"
                + "  2010-03-04T12:00:00Z 6.0 flag=0\n", run("NwsDataCardHindcastTimeSeriesParser", file.getPath()));
    }
}
