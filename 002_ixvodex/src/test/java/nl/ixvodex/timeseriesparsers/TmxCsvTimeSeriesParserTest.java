/*
 * Checks that the TMX CSV parser reads semicolon-separated rows with decimal commas, missing-value
 * marks, short rows and times with or without seconds.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmxCsvTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsDecimalCommasMissingMarksAndTimesWithOrWithoutSeconds() throws Exception {
        // The location Loc1 is the part of the file name before the space. "---" and the missing Q
        // field in the last row both become NaN, and "2.5" with a decimal point also reads.
        File file = write(dir.getRoot(), "Loc1 data.csv", "Date;Time;WL;Q\n-;-;m;m3/s\n01-02-2020;08:30;1,25;---\n01-02-2020;08:45:30;1,5;2.5\n01-02-2020;09:00;1,75\n");
        assertEquals("series location=Loc1 parameter=WL\n"
                + "  2020-02-01T08:30:00Z 1.25 flag=0\n"
                + "  2020-02-01T08:45:30Z 1.5 flag=0\n"
                + "  2020-02-01T09:00:00Z 1.75 flag=0\n"
                + "series location=Loc1 parameter=Q\n"
                + "  2020-02-01T08:30:00Z NaN flag=0\n"
                + "  2020-02-01T08:45:30Z 2.5 flag=0\n"
                + "  2020-02-01T09:00:00Z NaN flag=0\n", run("TmxCsvTimeSeriesParser", file.getPath()));
    }
}
