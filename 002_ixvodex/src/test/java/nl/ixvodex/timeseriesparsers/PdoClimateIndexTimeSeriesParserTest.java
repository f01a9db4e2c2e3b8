/*
 * Checks that the PDO parser reads fixed-width monthly values per year row and stops at the first
 * row that does not start with a year.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PdoClimateIndexTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsYearRowsUntilFirstRowWithoutYear() throws Exception {
        // "-0.50-9999.0" holds two glued fixed-width fields, February and March; -9999.0 becomes
        // NaN. The "end" row stops reading, so the 2022 row is ignored.
        File file = write(dir.getRoot(), "pdo.txt", "PDO index\nYEAR JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC\n"
                + "2020    -0.12  -0.50-9999.0\n2021     1.00\nend\n2022     2.00\n");
        // Location and parameter are null because no header is given, and each value is stamped on
        // the first of its month.
        assertEquals("series location=null parameter=null\n"
                + "  2020-01-01T00:00:00Z -0.12 flag=0\n"
                + "  2020-02-01T00:00:00Z -0.5 flag=0\n"
                + "  2020-03-01T00:00:00Z NaN flag=0\n"
                + "  2021-01-01T00:00:00Z 1.0 flag=0\n", run("PdoClimateIndexTimeSeriesParser", file.getPath()));
    }
}
