/*
 * Checks that the IJG Klepstanden parser joins the leading id and the following fields into one
 * location and takes the name before the colon as the parameter. Lines without a parseable time,
 * empty lines and short lines yield nothing.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IJGKlepstandenTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void joinsIdAndFieldsToLocation() throws Exception {
        // Only the first line has a readable time. The others are a line without a time, an empty
        // line and a line with too few fields.
        File file = write(dir.getRoot(), "klep.txt", "K12 x Jan 5 2021 10:00:00,A,B,Klep1: 12.5\nnoTime,A,B,Klep1:1\n\nK12 x,A\n");
        // K12 joined with A and B gives K12_A_B, and "Klep1: 12.5" gives parameter Klep1 with
        // value 12.5.
        assertEquals("series location=K12_A_B parameter=Klep1\n"
                + "  2021-01-05T10:00:00Z 12.5 flag=0\n", run("IJGKlepstandenTimeSeriesParser", file.getPath()));
    }
}
