/*
 * Reads gridded NetCDF, GRIB1 and GRIB2 files with the grid dataset parsers and compares the
 * output with GRID. GRID is a 3x4 grid whose two time steps hold the values 0 to 23 in row order.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;

public class NetcdfGridDatasetTimeSeriesParserTest {
	/**
	 * Shared tail of the expected output: the grid geometry line followed by the two time steps.
	 */
	static final String GRID = " geometry=grid 3x4 from (3.0, 52.0) step 1.0x1.0\n"
			+ "  2020-01-01T00:00:00Z [0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0] flag=0\n"
			+ "  2020-01-01T06:00:00Z [12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0, 20.0, 21.0, 22.0, 23.0] flag=0\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Copies a classpath resource, resolved relative to this class's package, into the temporary
	 * folder under the same name and returns the copy.
	 */
	File copy(String resource) throws Exception {
		File file = new File(dir.getRoot(), resource);
		try (InputStream in = getClass().getResourceAsStream(resource)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	@Test
	public void netcdfForecastTimeIsTheOriginOfTheTimeUnits() throws Exception {
		float[] values = new float[24];
		for (int i = 0; i < 24; i++) values[i] = i;
		// The time units 3 hours since 2020-01-01 make the stored 0 and 2 equal 00:00 and 06:00,
		// and the forecast time is the origin of those units. The 3x4 grid gives location 12.
		File nc = new NetcdfTestFile(new File(dir.getRoot(), "grid.nc")).dim("time", 2).dim("lat", 3).dim("lon", 4)
				.var("time", DataType.DOUBLE, "time", new double[]{0, 2}, "units", "3 hours since 2020-01-01 00:00:00")
				.var("lat", DataType.FLOAT, "lat", new float[]{52, 51, 50}, "units", "degrees_north")
				.var("lon", DataType.FLOAT, "lon", new float[]{3, 4, 5, 6}, "units", "degrees_east")
				.var("P", DataType.FLOAT, "time lat lon", values, "units", "mm").write();
		String output = run("NetcdfGridDatasetTimeSeriesParser", nc.getPath(), "--property", "LogGridSizeAsLocation=true");
		// Compares only the header line and the first time step of the output.
		assertEquals("series location=12 parameter=P ensembleMember=0 forecastTime=2020-01-01T00:00:00Z unit=mm" + GRID.split("\n", 2)[0], output.split("\n")[0]);
		assertEquals(GRID.split("\n")[1], output.split("\n")[1]);
	}

	@Test
	public void grib1UsesParameterNumbers() throws Exception {
		File grib = copy("t2m.grib1");
		assertEquals("series location=null parameter=167 ensembleMember=0 forecastTime=2020-01-01T00:00:00Z unit=K" + GRID,
				run("NetcdfGridDatasetTimeSeriesParser", "grib1", grib.getPath()));
		// After the run the folder holds only the GRIB file, so the parser left no side files
		// beside it.
		assertArrayEquals(new String[]{"t2m.grib1"}, dir.getRoot().list());
	}

	@Test
	public void grib2() throws Exception {
		assertEquals("series location=null parameter=Temperature ensembleMember=0 forecastTime=2020-01-01T00:00:00Z unit=K" + GRID,
				run("NetcdfGridDatasetTimeSeriesParser", "grib2", copy("t.grib2").getPath()));
	}

	@Test
	public void unstructuredGridGivesTheRecordValuesWithoutGeometry() throws Exception {
		// Same records as the GRIB1 test, but the header has no geometry.
		assertEquals("series location=null parameter=167 ensembleMember=0 forecastTime=2020-01-01T00:00:00Z unit=K\n" + GRID.split("\n", 2)[1],
				run("NetcdfUnstructuredGridDatasetTimeSeriesParser", "grib1", copy("t2m.grib1").getPath()));
	}
}
