package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class WmoBufrTimeSeriesParserTest {
    @Test
    public void readsTheReplicatedParametersStepByStep() throws Exception {
        // BUFR edition 4 (made with ecCodes): station 06260, 2020-01-01 00:00, time increment 10 minutes, a
        // delayed replication (3 times) of air temperature 012101 and precipitation 013011
        String file = new File(getClass().getResource("station.bufr").toURI()).getPath();
        assertEquals("series location=06260 parameter=Temperature/dry-bulb temperature unit=K\n"
                + "  2020-01-01T00:00:00Z 280.15 flag=0\n"
                + "  2020-01-01T00:10:00Z 281.15 flag=0\n"
                + "  2020-01-01T00:20:00Z 282.65 flag=0\n"
                + "series location=06260 parameter=Total precipitation/total water equivalent unit=kg m-2\n"
                + "  2020-01-01T00:00:00Z 0.5 flag=0\n"
                + "  2020-01-01T00:10:00Z 1.0 flag=0\n"
                + "  2020-01-01T00:20:00Z 0.0 flag=0\n",
                run("WmoBufrTimeSeriesParser", file));
    }
}
