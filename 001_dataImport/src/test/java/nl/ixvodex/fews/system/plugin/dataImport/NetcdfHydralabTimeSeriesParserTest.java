/*
 * Checks that the Hydralab parser names each series after its variable and its long_name, and
 * unpacks short values.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.DataType;

public class NetcdfHydralabTimeSeriesParserTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void variableIsTheLocationAndPackedValuesAreUnpackedOnce() throws Exception {
		File nc = new NetcdfTestFile(new File(dir.getRoot(), "h.nc")).dim("time", 3)
				.var("time", DataType.DOUBLE, "time", new double[]{0, 1, 2}, "units", "hours since 2020-01-01 00:00:00")
				.var("wl", DataType.SHORT, "time", new short[]{250, -999, 300}, "scale_factor", 0.1f, "add_offset", -5f, "missing_value", (short) -999, "long_name", "water level").write();
		// Unpacking computes value*0.1-5, so 250 gives 20 and 300 gives 25. The -999 matches
		// missing_value and becomes NaN. Unpacking twice would turn 20 into -3.
		assertEquals("series location=wl parameter=water level\n  2020-01-01T00:00:00Z 20.0 flag=0\n  2020-01-01T01:00:00Z NaN flag=0\n  2020-01-01T02:00:00Z 25.0 flag=0\n",
				run("NetcdfHydralabTimeSeriesParser", nc.getPath()));
	}
}
