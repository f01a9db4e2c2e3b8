/*
 * Checks that UruguayEtaSmnTimeSeriesParser takes the forecast time from the BASADO EN EL ANALISIS
 * line and the time steps from a row of Spanish dates followed by a row of hours. It then places
 * each LAT LON row into the grid given by the --grid option, so every time step yields one array
 * of cell values.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UruguayEtaSmnTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsSpanishDatesAndPutsLatLonRowsInTheGrid() throws Exception {
        // The rows at -70.6 and -70.1 fill the two cells. The -10 10 row does not show up in the
        // two-value output.
        File file = write(dir.getRoot(), "eta.dat", "Estimacion\nDIRECCION\n\nBASADO EN EL ANALISIS DEL  28/ENE/2011 00UTC\n\n"
                + "LAT LON 28/ENE/2011 01/FEB/2011\n06UTC 00UTC\n-43.4 -70.6 1.0 2.0\n-43.4 -70.1 4.0 5.0\n-10 10 9 9\n");
        // ENE and FEB are read as January and February. The 06UTC and 00UTC entries of the hour
        // row give the hour of each date column.
        assertEquals("series location=null parameter=null forecastTime=2011-01-28T00:00:00Z\n"
                + "  2011-01-28T06:00:00Z [1.0, 4.0] flag=0\n"
                + "  2011-02-01T00:00:00Z [2.0, 5.0] flag=0\n",
                run("UruguayEtaSmnTimeSeriesParser", file.getPath(), "--grid", "1,2,-70.6,-43.4,0.5,0.5"));
    }

    @Test
    public void readsBareHoursInTheHourRow() throws Exception {
        // Here the hour row holds bare numbers without the UTC suffix, and only one LAT LON row is
        // given.
        File file = write(dir.getRoot(), "eta.dat", "Estimacion\nDIRECCION\n\nBASADO EN EL ANALISIS DEL  28/ENE/2011 00UTC\n\n"
                + "LAT LON 28/ENE/2011 28/ENE/2011\n   06      12\n-43.4 -70.6 1.0 2.0\n");
        // The cell that no row fills stays NaN at both times.
        assertEquals("series location=null parameter=null forecastTime=2011-01-28T00:00:00Z\n"
                + "  2011-01-28T06:00:00Z [1.0, NaN] flag=0\n"
                + "  2011-01-28T12:00:00Z [2.0, NaN] flag=0\n",
                run("UruguayEtaSmnTimeSeriesParser", file.getPath(), "--grid", "1,2,-70.6,-43.4,0.5,0.5"));
    }
}
