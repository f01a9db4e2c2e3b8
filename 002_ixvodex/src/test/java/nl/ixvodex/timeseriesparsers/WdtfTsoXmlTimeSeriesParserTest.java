/*
 * Checks that WdtfTsoXmlTimeSeriesParser takes the location from the gml:id of the
 * TimeSeriesObservation rather than from the featureOfInterest link. The parameter comes from the
 * last path segment of observedProperty, and the unit comes from defaultUnitsOfMeasure.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WdtfTsoXmlTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void takesLocationFromTimeSeriesObservationId() throws Exception {
        // The first pair has a +10:00 offset and must become 00:00 UTC. The second pair is empty
        // and must yield NaN. The double slash in the property link must not leave the parameter
        // empty.
        File file = write(dir.getRoot(), "wdtf.xml", "<wdtf:HydroCollection xmlns:wdtf=\"http://www.bom.gov.au/std/water/xml/wdtf/1.0\""
                + " xmlns:gml=\"http://www.opengis.net/gml\" xmlns:om=\"http://www.opengis.net/om/1.0/sf\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\"><wdtf:observationMember><wdtf:TimeSeriesObservation gml:id=\"TS1\">"
                + "<om:observedProperty xlink:href=\"http://www.bom.gov.au/std/water/xml/wio0.2/property//bom/WaterCourseLevel_m\"/>"
                + "<om:featureOfInterest xlink:href=\"#SP1\"/><wdtf:result><wdtf:TimeSeries>"
                + "<wdtf:defaultUnitsOfMeasure>m</wdtf:defaultUnitsOfMeasure>"
                + "<wdtf:timeValuePair time=\"2020-01-01T10:00:00+10:00\">1.25</wdtf:timeValuePair>"
                + "<wdtf:timeValuePair time=\"2020-01-01T01:00:00Z\"></wdtf:timeValuePair>"
                + "</wdtf:TimeSeries></wdtf:result></wdtf:TimeSeriesObservation></wdtf:observationMember></wdtf:HydroCollection>");
        // Both pairs stay in one series, ordered as in the file.
        assertEquals("series location=TS1 parameter=WaterCourseLevel_m unit=m\n"
                + "  2020-01-01T00:00:00Z 1.25 flag=0\n"
                + "  2020-01-01T01:00:00Z NaN flag=0\n", run("WdtfTsoXmlTimeSeriesParser", file.getPath()));
    }
}
