/*
 * Checks that CapAlertTimeSeriesParser reads an alert file and picks its location from a geocode.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CapAlertTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void emitsSentTimeForGeocodeNamedByProperty() throws Exception {
        // The alert element carries a namespace. There are two geocodes, and the location must
        // come from the Zone geocode named by the property, not from the first one.
        File file = write(dir.getRoot(), "alert.xml", "<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">"
                + "<identifier>A1</identifier><sender>s</sender><sent>2019-02-19T20:14:45-01:00</sent>"
                + "<status>Actual</status><msgType>Alert</msgType><scope>Public</scope><info><category>Met</category>"
                + "<event>Flood</event><urgency>Immediate</urgency><severity>Minor</severity><certainty>Observed</certainty>"
                + "<expires>2019-02-20T00:00:00+00:00</expires><area><areaDesc>d</areaDesc>"
                + "<geocode><valueName>TargetAreaCode</valueName><value>AREA1</value></geocode>"
                + "<geocode><valueName>Zone</valueName><value>Z9</value></geocode></area></info></alert>");
        // Passes geoCodeValueName=Zone to choose the second geocode.
        String printed = run("CapAlertTimeSeriesParser", file.getPath(), "--property", "geoCodeValueName=Zone");
        // Only the text before the properties is compared. The comment lists status, msgType,
        // urgency, certainty and expires, one per line.
        assertEquals("series location=Z9 parameter=null\n  2019-02-19T21:14:45Z NaN flag=0 comment=status: Actual\n"
                + "msgType: Alert\nurgency: Immediate\ncertainty: Observed\nexpires: 2019-02-20 00:00:00 ",
                printed.substring(0, printed.indexOf("properties=")));
    }

    @Test
    public void skipsEveryCodeAndCategory() throws Exception {
        // Repeated code and category elements, and no namespace, must not disturb reading.
        File file = write(dir.getRoot(), "alert.xml", "<alert><identifier>A1</identifier><sender>s</sender>"
                + "<sent>2019-02-19T20:14:45-01:00</sent><status>Actual</status><msgType>Alert</msgType><scope>Public</scope>"
                + "<code>c1</code><code>c2</code><info><category>Met</category><category>Safety</category><event>Flood</event>"
                + "<urgency>Immediate</urgency><severity>Minor</severity><certainty>Observed</certainty>"
                + "<expires>2019-02-20T00:00:00+00:00</expires><area><areaDesc>d</areaDesc>"
                + "<geocode><valueName>TargetAreaCode</valueName><value>AREA1</value></geocode></area></info></alert>");
        // With no property and a single geocode, its value AREA1 is the location.
        assertEquals("series location=AREA1 parameter=null", run("CapAlertTimeSeriesParser", file.getPath()).split("\n")[0]);
    }
}
