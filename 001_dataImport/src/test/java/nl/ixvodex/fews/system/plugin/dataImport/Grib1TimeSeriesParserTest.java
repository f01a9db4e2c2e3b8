/*
 * Checks that Grib1TimeSeriesParser turns the two messages of the bundled temperature.grib1 into
 * one grid series of parameter 11, with one event per valid time.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class Grib1TimeSeriesParserTest {
    @Test
    public void readsEachValidTimeOfTheParameterAsAGrid() throws Exception {
        // two GRIB1 messages (made with ecCodes): temperature (11) on a 3x4 lat/lon grid, 52..50 N, 3..6 E,
        // reference time 2020-01-01 00:00, forecast periods 0 and 6 hours
        String file = new File(getClass().getResource("temperature.grib1").toURI()).getPath();
        // Valid times are the reference time plus the forecast period, 00:00 and 06:00; each event
        // lists the 12 values of the 3x4 grid, whose geometry starts at (3.0, 52.0).
        assertEquals("series location=null parameter=11 ensembleMember=0 forecastTime=2020-01-01T00:00:00Z unit=K"
                + " geometry=grid 3x4 from (3.0, 52.0) step 1.0x1.0\n"
                + "  2020-01-01T00:00:00Z [270.0, 270.5, 271.0, 271.5, 272.0, 272.5, 273.0, 273.5, 274.0, 274.5, 275.0, 275.5] flag=0\n"
                + "  2020-01-01T06:00:00Z [280.0, 280.5, 281.0, 281.5, 282.0, 282.5, 283.0, 283.5, 284.0, 284.5, 285.0, 285.5] flag=0\n",
                run("Grib1TimeSeriesParser", "0", "null", "NW", file));
    }
}
