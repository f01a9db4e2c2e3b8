/*
 * Reads a BUFR test resource from the classpath with the WMO BUFR parser and compares the full
 * text of every series it yields against one expected string.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class WmoBufrTimeSeriesParserTest {
    @Test
    public void readsTheReplicatedParametersStepByStepAndEachMessageOfItsOwnLayout() throws Exception {
        // BUFR edition 4 (made with ecCodes): station 06260, 2020-01-01 00:00, time increment 10 minutes, a
        // delayed replication (3 times) of air temperature 012101 and precipitation 013011; then a message of
        // another layout: stations 06270 and 06280 (two subsets), 2020-01-01 06:00, temperature and pressure 010004
        String file = new File(getClass().getResource("station.bufr").toURI()).getPath();
        // Series come per station, then per element, named by the element description with its
        // unit. The replicated values step 10 minutes from 00:00, and each subset of the second
        // message gives its own location at 06:00.
        assertEquals("series location=06260 parameter=Temperature/dry-bulb temperature unit=K\n"
                + "  2020-01-01T00:00:00Z 280.15 flag=0\n"
                + "  2020-01-01T00:10:00Z 281.15 flag=0\n"
                + "  2020-01-01T00:20:00Z 282.65 flag=0\n"
                + "series location=06260 parameter=Total precipitation/total water equivalent unit=kg m-2\n"
                + "  2020-01-01T00:00:00Z 0.5 flag=0\n"
                + "  2020-01-01T00:10:00Z 1.0 flag=0\n"
                + "  2020-01-01T00:20:00Z 0.0 flag=0\n"
                + "series location=06270 parameter=Temperature/dry-bulb temperature unit=K\n"
                + "  2020-01-01T06:00:00Z 275.15 flag=0\n"
                + "series location=06270 parameter=Pressure unit=Pa\n"
                + "  2020-01-01T06:00:00Z 101320.0 flag=0\n"
                + "series location=06280 parameter=Temperature/dry-bulb temperature unit=K\n"
                + "  2020-01-01T06:00:00Z 276.65 flag=0\n"
                + "series location=06280 parameter=Pressure unit=Pa\n"
                + "  2020-01-01T06:00:00Z 100980.0 flag=0\n",
                run("WmoBufrTimeSeriesParser", file));
    }
}
