/*
 * Checks DxOnlineTimeSeriesParser on the same dx.h5 file, taking location and parameter from
 * product and quantity, and the time from enddate and endtime.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class DxOnlineTimeSeriesParserTest {
    @Test
    public void readsTheImageAsStoredUnderProductAndQuantityAtTheEndTime() throws Exception {
        // HDF5 (made with h5py): /dataset_1/what product RX, quantity DBZH, enddate 20200101, endtime 123045;
        // /dataset_1/image float32 360 x 128, zero but [0][0] = 1, [180][5] = 2, [359][127] = 3
        String file = new File(getClass().getResource("dx.h5").toURI()).getPath();
        float[] expected = new float[46080];
        // Here the image keeps its layout, at index r * 128 + c: [180][5] at 23045 and [359][127]
        // at the last of the 46080 values.
        expected[0] = 1;
        expected[180 * 128 + 5] = 2;
        expected[46079] = 3;
        assertEquals("series location=RX parameter=DBZH\n  2020-01-01T12:30:45Z " + Arrays.toString(expected) + " flag=0\n",
                run("DxOnlineTimeSeriesParser", file, "--grid", "128,360,0.5,89.5,1,1"));
    }
}
