/*
 * Runs the general NetCDF parser over small files built with NetcdfTestFile. The first argument
 * selects the layout: CF time series, grids, profiles, spectra, STF forecasts or WDSS2 sparse
 * grids. The file helper adds an hourly time axis from 2020-01-01 00:00, so time index n sits at
 * hour n.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;

public class NetcdfTimeSeriesParserTest {
	static final String HOURS = "hours since 2020-01-01 00:00:00";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Starts a file with a time dimension of the given length, holding the hours 0, 1, 2 and so
	 * on.
	 */
	NetcdfTestFile file(String name, int times) throws Exception {
		double[] hours = new double[times];
		for (int i = 0; i < times; i++) hours[i] = i;
		return new NetcdfTestFile(new File(dir.getRoot(), name)).dim("time", times).var("time", DataType.DOUBLE, "time", hours, "units", HOURS);
	}

	/**
	 * Returns 0 to n-1 as floats, so each grid or spectrum value shows its own position.
	 */
	static float[] count(int n) {
		float[] res = new float[n];
		for (int i = 0; i < n; i++) res[i] = i;
		return res;
	}

	@Test
	public void timeSeriesPerStationWithFillValueMissing() throws Exception {
		File nc = file("ts.nc", 3).dim("stations", 2).dim("nchar", 8)
				.var("station_id", DataType.CHAR, "stations nchar", new String[]{"A", "B"}, "cf_role", "timeseries_id")
				.var("wl", DataType.FLOAT, "time stations", new float[]{1, 2, -999, 4, 5, 6}, "_FillValue", -999f).write();
		// Values are laid out time by station, so A gets 1, -999, 5 and B gets 2, 4, 6. The -999
		// equals _FillValue and becomes NaN.
		assertEquals("series location=A parameter=wl\n  2020-01-01T00:00:00Z 1.0 flag=0\n  2020-01-01T01:00:00Z NaN flag=0\n  2020-01-01T02:00:00Z 5.0 flag=0\n"
				+ "series location=B parameter=wl\n  2020-01-01T00:00:00Z 2.0 flag=0\n  2020-01-01T01:00:00Z 4.0 flag=0\n  2020-01-01T02:00:00Z 6.0 flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_TIMESERIES", nc.getPath()));
	}

	@Test
	public void ensembleMembersTakeTheirOwnFlags() throws Exception {
		File nc = file("ens.nc", 2).dim("realization", 2).dim("stations", 1).dim("nchar", 4)
				.var("realization", DataType.INT, "realization", new int[]{0, 1})
				.var("station_id", DataType.CHAR, "stations nchar", new String[]{"A"}, "cf_role", "timeseries_id")
				.var("wl", DataType.FLOAT, "time realization stations", new float[]{1, 2, 3, 4}, "ancillary_variables", "wl_status_flag")
				.var("wl_status_flag", DataType.BYTE, "time realization stations", new byte[]{1, 2, 3, 4}).write();
		// Member 1 reads positions 1 and 3 of the time, realization, station layout, giving 2 and
		// 4, with flags from the same positions of wl_status_flag. The lookahead split cuts before
		// each series line, so index 1 is the second series.
		assertEquals("series location=A parameter=wl ensembleMember=1\n  2020-01-01T00:00:00Z 2.0 flag=2\n  2020-01-01T01:00:00Z 4.0 flag=4\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_TIMESERIES", nc.getPath()).split("(?=series)")[1]);
	}

	@Test
	public void gridWithoutCoordinatesAfterDescendingLongitudeKeepsItsColumns() throws Exception {
		File nc = file("flip.nc", 1).dim("lat", 2).dim("lon", 2).dim("y", 2).dim("x", 2)
				.var("lat", DataType.FLOAT, "lat", new float[]{51, 50}, "units", "degrees_north")
				.var("lon", DataType.FLOAT, "lon", new float[]{4, 3}, "units", "degrees_east")
				.var("A", DataType.FLOAT, "time lat lon", new float[]{1, 2, 3, 4})
				.var("B", DataType.FLOAT, "time y x", new float[]{1, 2, 3, 4}).write();
		String output = run("NetcdfTimeSeriesParser", "NETCDF-CF_GRID", nc.getPath(), "--grid", "2,2,3,51,1,1");
		// A's longitudes run 4 then 3, so each row's two cells swap and [1,2,3,4] becomes
		// [2,1,4,3]. B, on plain y and x, expects [3,4,1,2]: the rows swap but the columns keep
		// file order.
		assertEquals("  2020-01-01T00:00:00Z [2.0, 1.0, 4.0, 3.0] flag=0", output.split("\n")[1]);
		assertEquals("  2020-01-01T00:00:00Z [3.0, 4.0, 1.0, 2.0] flag=0", output.split("\n")[3]);
	}

	@Test
	public void gridWithAscendingLatitudeStartsAtNorthernRow() throws Exception {
		File nc = file("grid.nc", 2).dim("lat", 2).dim("lon", 2)
				.var("lat", DataType.FLOAT, "lat", new float[]{50, 51}, "units", "degrees_north")
				.var("lon", DataType.FLOAT, "lon", new float[]{3, 4}, "units", "degrees_east")
				.var("P", DataType.FLOAT, "time lat lon", count(8), "units", "mm").write();
		// Latitudes 50 then 51 put the southern row first in the file, so the rows reverse and
		// [0,1,2,3] becomes [2,3,0,1]. The origin is the northern row at 51.0.
		assertEquals("series location=null parameter=P unit=mm geometry=grid 2x2 from (3.0, 51.0) step 1.0x1.0\n"
				+ "  2020-01-01T00:00:00Z [2.0, 3.0, 0.0, 1.0] flag=0\n  2020-01-01T01:00:00Z [6.0, 7.0, 4.0, 5.0] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_GRID", nc.getPath()));
	}

	@Test
	public void curvilinearGridTestsMissingValueBeforeScaling() throws Exception {
		File nc = file("curvi.nc", 1).dim("y", 2).dim("x", 2)
				.var("lat", DataType.FLOAT, "y x", new float[]{51, 51, 50, 50}, "units", "degrees_north")
				.var("lon", DataType.FLOAT, "y x", new float[]{3, 4, 3, 4}, "units", "degrees_east")
				.var("P", DataType.SHORT, "time y x", new short[]{10, -1, 30, 40}, "coordinates", "lat lon", "_FillValue", (short) -1, "scale_factor", 0.5f).write();
		// The expected NaN shows that _FillValue -1 is matched on the raw short: scaled by 0.5 it
		// would be -0.5, which differs from -1. Likewise 10 gives 5.0 and 30 gives 15.0.
		assertEquals("  2020-01-01T00:00:00Z [5.0, NaN, 15.0, 20.0] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_GRID", nc.getPath(), "--grid", "2,2,3,51,1,1").split("\n", 2)[1]);
	}

	@Test
	public void profileValuesFollowTheLabelsOfTheWantedGeometry() throws Exception {
		File nc = file("profile.nc", 2).dim("node", 3).dim("nchar", 4)
				.var("nodenames", DataType.CHAR, "node nchar", new String[]{"n1", "n2", "n3"})
				.var("wl", DataType.FLOAT, "time node", new float[]{1, 2, 3, 4, 5, 6}).write();
		// Values follow --header-labels, not file order. n3 then n1 gives [3,1] and [6,4] from the
		// rows [1,2,3] and [4,5,6], and n2 is left out.
		assertEquals("series location=river parameter=wl geometry=profile [n3, n1]\n  2020-01-01T00:00:00Z [3.0, 1.0] flag=0\n  2020-01-01T01:00:00Z [6.0, 4.0] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_PROFILE", nc.getPath(), "--header", "river,wl", "--header-labels", "n3,n1"));
	}

	/**
	 * A spectrum file with one station S1 and three frequencies, to which each test adds its own
	 * spectrum variable.
	 */
	NetcdfTestFile spectrumFile(String name) throws Exception {
		return file(name, 2).dim("station", 1).dim("nchar", 4).dim("frequency", 3)
				.var("station_id", DataType.CHAR, "station nchar", new String[]{"S1"}, "cf_role", "timeseries_id")
				.var("frequency", DataType.FLOAT, "frequency", new float[]{0.1f, 0.2f, 0.3f}, "standard_name", "sea_surface_wave_frequency");
	}

	@Test
	public void spectrum1DPerStation() throws Exception {
		File nc = spectrumFile("s1.nc").var("ef", DataType.FLOAT, "time station frequency", count(6)).write();
		// For each time, the three frequency values form one row: [0,1,2] at 00:00 and [3,4,5] at
		// 01:00.
		assertEquals("series location=S1 parameter=ef domainAxes=[[0.1, 0.2, 0.3]]\n  2020-01-01T00:00:00Z [0.0, 1.0, 2.0] flag=0\n  2020-01-01T01:00:00Z [3.0, 4.0, 5.0] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_SPECTRUM", nc.getPath()));
	}

	@Test
	public void spectrum2DTakesTheFlagOfTheTimeReadNotOfTheChunk() throws Exception {
		File nc = spectrumFile("s2.nc").dim("direction", 2)
				.var("direction", DataType.FLOAT, "direction", new float[]{0, 180}, "units", "degree", "standard_name", "sea_surface_wave_from_direction")
				.var("efth", DataType.FLOAT, "time station frequency direction", count(12), "ancillary_variables", "efth_status_flag")
				.var("efth_status_flag", DataType.BYTE, "time station", new byte[]{1, 2}).write();
		// The period starts at 01:00, so only time index 1 is read; its six values, 6 to 11, run
		// frequency by direction. Its flag is 2, from index 1 of the flag variable, not 1 from its
		// first entry.
		assertEquals("series location=S1 parameter=efth domainAxes=[[0.1, 0.2, 0.3], [0.0, 180.0]]\n  2020-01-01T01:00:00Z [6.0, 7.0, 8.0, 9.0, 10.0, 11.0] flag=2\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_SPECTRUM", nc.getPath(), "--period", "2020-01-01T01:00,2020-01-02"));
	}

	@Test
	public void deprecatedSpectrumPerLocationName() throws Exception {
		File nc = file("st.nc", 1).dim("location", 2).dim("strlen", 4).dim("frequency", 2)
				.var("location_name", DataType.CHAR, "location strlen", new String[]{"L1", "L2"})
				.var("frequency", DataType.FLOAT, "frequency", new float[]{0.1f, 0.2f})
				.var("E", DataType.FLOAT, "time location frequency", count(4)).write();
		// The older layout names locations through location_name chars, so L1 gets [0,1] and L2
		// gets [2,3].
		assertEquals("series location=L1 parameter=E domainAxes=[[0.1, 0.2]]\n  2020-01-01T00:00:00Z [0.0, 1.0] flag=0\n"
				+ "series location=L2 parameter=E domainAxes=[[0.1, 0.2]]\n  2020-01-01T00:00:00Z [2.0, 3.0] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-CF_SPECTRUM_TEMP", nc.getPath()));
	}

	@Test
	public void stfLeadTimesCountFromTheForecastTime() throws Exception {
		File nc = file("stf.nc", 1).dim("station", 1).dim("lead_time", 2)
				.var("station_id", DataType.INT, "station", new int[]{101})
				.var("lead_time", DataType.INT, "lead_time", new int[]{1, 2}, "units", "hours", "standard_name", "lead time")
				.var("q", DataType.FLOAT, "time station lead_time", new float[]{1, 2}).write();
		// Lead times of 1 and 2 hours count from the file time 00:00, which becomes the forecast
		// time, giving values at 01:00 and 02:00.
		assertEquals("series location=101 parameter=q forecastTime=2020-01-01T00:00:00Z\n  2020-01-01T01:00:00Z 1.0 flag=0\n  2020-01-01T02:00:00Z 2.0 flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-STF_TIMESERIES", nc.getPath()));
	}

	@Test
	public void wdss2RunsFillTheOverrulingGrid() throws Exception {
		File nc = new NetcdfTestFile(new File(dir.getRoot(), "w.nc")).dim("pixels", 3)
				.var("Refl", DataType.FLOAT, "pixels", new float[]{10, 20, -99900})
				.var("pixel_x", DataType.INT, "pixels", new int[]{0, 1, 2})
				.var("pixel_y", DataType.INT, "pixels", new int[]{0, 2, 3})
				.var("pixel_count", DataType.INT, "pixels", new int[]{2, 1, 1})
				.global("Time", 1577836800).global("MissingData", -99900f).write();
		// Each pixel fills pixel_count cells along a row, starting at row pixel_x and column
		// pixel_y of the 3x4 grid. Pixel 0 fills indices 0 and 1 with 10; pixel 1 fills index
		// 1*4+2=6 with 20. Pixel 2 holds MissingData, so index 11 stays NaN. The global Time
		// 1577836800 appears as 2020-01-01T00:00Z.
		assertEquals("  2020-01-01T00:00:00Z [10.0, 10.0, NaN, NaN, NaN, NaN, 20.0, NaN, NaN, NaN, NaN, NaN] flag=0\n",
				run("NetcdfTimeSeriesParser", "NETCDF-WDSS2_SPARSE_LAT_LON_GRID", nc.getPath(), "--header", "radar,Refl", "--grid", "3,4,3,52,1,1").split("\n", 2)[1]);
	}

	@Test
	public void fileUrlAndThreddsCatalog() throws Exception {
		File nc = file("ts.nc", 1).var("wl", DataType.FLOAT, "time", new float[]{7}).write();
		String expected = "series location=null parameter=wl\n  2020-01-01T00:00:00Z 7.0 flag=0\n";
		// A file URI reads the same as a plain path.
		assertEquals(expected, run("NetcdfTimeSeriesParser", "NETCDF-CF_TIMESERIES", nc.toURI().toString()));
		File catalog = write(dir.getRoot(), "catalog.xml", "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\" version=\"1.0.1\">"
				+ "<service name=\"odap\" serviceType=\"OPENDAP\" base=\"\"/><dataset name=\"ts\" ID=\"ts\" urlPath=\"ts.nc\"><serviceName>odap</serviceName></dataset>"
				+ "<dataset name=\"c\" ID=\"c\" urlPath=\"catalog.nc\"><serviceName>odap</serviceName></dataset></catalog>");
		// The catalog's urlPath ts.nc resolves to the file beside the catalog. The expected output
		// holds only that one series, although the catalog also lists catalog.nc.
		assertEquals(expected, run("NetcdfTimeSeriesParser", "NETCDF-CF_TIMESERIES", catalog.toURI().toString()));
	}
}
