/*
 * Reads an Aqualarm rows XML file directly, with no server involved.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AqualarmTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsRowsOfXmlFileUntilEndOfRowsetWithNaMissing() throws Exception {
        // The third Row lies after </Rowset>, so its 9 at 08:00 must not be read. The newline
        // between the first two rows must not matter.
        File file = write(dir.getRoot(), "rows.xml", "<R><Rowset>"
                + "<Row><ParamValue>1.5</ParamValue><ParamDateTime>2020-03-01T06:00:00</ParamDateTime></Row>\n"
                + "<Row><ParamValue>NA</ParamValue><ParamDateTime>2020-03-01T07:00:00</ParamDateTime></Row>"
                + "</Rowset><Row><ParamValue>9</ParamValue><ParamDateTime>2020-03-01T08:00:00</ParamDateTime></Row></R>");
        // the series ids come from the server side's headers only, so a file gives none
        assertEquals("series location=null parameter=null\n"
                + "  2020-03-01T06:00:00Z 1.5 flag=0\n"
                + "  2020-03-01T07:00:00Z NaN flag=0\n", run("AqualarmTimeSeriesParser", file.getPath()));
    }
}
