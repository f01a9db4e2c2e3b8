/*
 * Checks the Matroos map parser end to end. It builds a query from the options, downloads a NetCDF
 * map from a local HTTP server, and reads the returned file as a grid.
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

public class MatroosNetcdfMapTimeSeriesServerParserTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void downloadsTheMapAndReadsItWithTheGridParser() throws Exception {
		File nc = new NetcdfTestFile(new File(dir.getRoot(), "map.nc")).dim("time", 1).dim("lat", 1).dim("lon", 2)
				.var("time", DataType.DOUBLE, "time", new double[]{6}, "units", "hours since 2020-01-01 00:00:00")
				.var("lat", DataType.FLOAT, "lat", new float[]{52}, "units", "degrees_north")
				.var("lon", DataType.FLOAT, "lon", new float[]{3, 4}, "units", "degrees_east")
				.var("P", DataType.FLOAT, "time lat lon", new float[]{1, 2}).write();
		// The server answers requests under /matroos/, such as the matroos.pl query checked below,
		// with the prepared file bytes and status 200.
		try (LocalHttpServer server = new LocalHttpServer().answer("/matroos/", 200, Files.readAllBytes(nc.toPath()), null)) {
			// The 1x2 grid has two cells, matching the location 2 given in --header, with
			// LogGridSizeAsLocation on. The stored time 6 hours becomes 06:00.
			assertEquals("series location=2 parameter=P ensembleMember=0 forecastTime=2020-01-01T00:00:00Z geometry=grid 1x2 from (3.0, 52.0) step 1.0x1.0\n"
					+ "  2020-01-01T06:00:00Z [1.0, 2.0] flag=0\n",
					run("MatroosNetcdfMapTimeSeriesServerParser", server.url(""), "--header", "2,P", "--period", "2020-01-01,2020-01-02",
							"--property", "map=hirlam", "--property", "extent=coordsys=WGS84@xmin=3", "--property", "LogGridSizeAsLocation=true",
							"--user", "u", "--password", "pw"));
			// map becomes source, and the header parameter becomes field. The @ in the extent
			// property separates query parameters. The period becomes from and to in yyyyMMddHHmm
			// form, with timezone=gmt.
			assertEquals("/matroos/scripts/matroos.pl?source=hirlam&field=P&coordsys=WGS84&xmin=3&from=202001010000&to=202001020000&timezone=gmt&format=nc",
					server.getRequests().get(0).uri);
			// Also checks the exact Basic Authorization header sent with the download.
			assertEquals("Basic dTpwdw==", server.getRequests().get(0).header("Authorization"));
		}
	}
}
