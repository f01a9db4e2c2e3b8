/*
 * Checks that the Matroos spectrum parser asks a local HTTP server for the spectrum field around
 * the header point and reads the returned NetCDF spectra per station.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;

public class MatroosNetcdfSpectrumTimeSeriesParserTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void asksForTheFieldsAroundTheLocationsAndReadsTheSpectra() throws Exception {
		File nc = new NetcdfTestFile(new File(dir.getRoot(), "s.nc")).dim("time", 1).dim("station", 1).dim("nchar", 4).dim("frequency", 2)
				.var("time", DataType.DOUBLE, "time", new double[]{0}, "units", "hours since 2020-01-01 00:00:00")
				.var("station_id", DataType.CHAR, "station nchar", new String[]{"S1"}, "cf_role", "timeseries_id")
				.var("frequency", DataType.FLOAT, "frequency", new float[]{0.1f, 0.2f})
				.var("ef", DataType.FLOAT, "time station frequency", new float[]{3, 4}).write();
		try (LocalHttpServer server = new LocalHttpServer().answer("/matroos/", 200, Files.readAllBytes(nc.toPath()), null)) {
			// The frequency values 0.1 and 0.2 become the domain axis, and the two values at time
			// 0 form the spectrum of station S1.
			assertEquals("series location=S1 parameter=ef domainAxes=[[0.1, 0.2]]\n  2020-01-01T00:00:00Z [3.0, 4.0] flag=0\n",
					run("MatroosNetcdfSpectrumTimeSeriesParser", server.url(""), "--header", "S1,ef", "--header-point", "4,52", "--header-domain", "frequency",
							"--period", "2020-01-01,2020-01-02", "--property", "map=swan", "--user", "u", "--password", "pw"));
			// The request adds the spectral frequency field to the wanted field and names its
			// outputs ef and freq. It turns --header-point 4,52 into a zero-size box:
			// xmin=xmax=4.0 and ymin=ymax=52.0.
			assertEquals("/matroos/scripts/matroos.pl?source=swan&field=ef,sea_surface_wave_spectral_frequency&fieldoutput=ef,freq"
					+ "&from=202001010000&to=202001020000&timezone=gmt&coordsys=WGS84&xmin=4.0&xmax=4.0&ymin=52.0&ymax=52.0&format=nc",
					server.getRequests().get(0).uri);
			// Also checks the exact Basic Authorization header.
			assertEquals("Basic dTpwdw==", server.getRequests().get(0).header("Authorization"));
		}
	}
}
