/*
 * Checks that the Theiss CSV parser reads a four-line header and makes one series per value
 * column, all for a location taken from the first header line.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TheissCsvTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void takesTheLocationFromTheProgramNameAndAParameterPerColumn() throws Exception {
        // The expected location ST01 is the part of the sixth field "CPU:ST01_p.CR1" between
        // "CPU:" and "_p". The TIMESTAMP and RECORD columns give no series, and the units and
        // processing lines are skipped.
        File file = write(dir.getRoot(), "st.dat", "\"TOA5\",\"x\",\"CR\",\"1\",\"OS\",\"CPU:ST01_p.CR1\",\"1\",\"T\"\n"
                + "\"TIMESTAMP\",\"RECORD\",\"WL\",\"Temp\"\n\"TS\",\"RN\",\"m\",\"C\"\n\"\",\"\",\"Smp\",\"Smp\"\n"
                + "\"2020-02-01 12:00:00\",1,1.25,20.5\n");
        assertEquals("series location=ST01 parameter=WL\n"
                + "  2020-02-01T12:00:00Z 1.25 flag=0\n"
                + "series location=ST01 parameter=Temp\n"
                + "  2020-02-01T12:00:00Z 20.5 flag=0\n", run("TheissCsvTimeSeriesParser", file.getPath()));
    }
}
