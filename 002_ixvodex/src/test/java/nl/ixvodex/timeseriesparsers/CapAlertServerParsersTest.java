/*
 * Runs the two CAP alert server parsers against a local HTTP server. One fetches a single alert;
 * the other fetches a feed and then each alert it links to.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class CapAlertServerParsersTest {
    /**
     * Has two geocodes. The one whose valueName matches the geoCodeValueName property, Code, gives
     * the location A1.
     */
    private static final String ALERT = "<alert><identifier>1</identifier><sender>s</sender><sent>2019-02-19T20:14:45-01:00</sent>"
            + "<status>Actual</status><msgType>Alert</msgType><scope>Public</scope><info><category>Met</category><event>Flood</event>"
            + "<urgency>Immediate</urgency><severity>Minor</severity><certainty>Likely</certainty><expires>2019-02-20T20:00:00+00:00</expires>"
            + "<area><areaDesc>x</areaDesc><geocode><valueName>Other</valueName><value>Z9</value></geocode>"
            + "<geocode><valueName>Code</valueName><value>A1</value></geocode></area></info></alert>";
    /**
     * Sent at 20:14:45 with offset -01:00 is 21:14:45Z, and the value is NaN. The expires property
     * prints through Date.toString, so its text follows the JVM default time zone.
     */
    private static final String SERIES = "series location=A1 parameter=null\n  2019-02-19T21:14:45Z NaN flag=0 comment=status: Actual\n"
            + "msgType: Alert\nurgency: Immediate\ncertainty: Likely\nexpires: 2019-02-20 20:00:00 properties={status=Actual, msgType=Alert, "
            + "urgency=Immediate, certainty=Likely, expires=" + new java.util.Date(1550692800000L) + "}\n";

    @Test
    public void serverParserGetsOneAlert() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/a.xml", ALERT)) {
            // The property picks the geocode used as location.
            assertEquals(SERIES, run("CapAlertTimeSeriesServerParser", server.url("/a.xml"), "--property", "geoCodeValueName=Code"));
            assertEquals("GET /a.xml", server.getRequests().get(0).method + " " + server.getRequests().get(0).uri);
        }
    }

    @Test
    public void urlParserGetsEachLinkedAlertOfTheFeed() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/a.xml", ALERT)) {
            // The first entry has no link and is skipped. The second links back to the alert on
            // the same server.
            server.answer("/feed", "<feed><title/><entry><id>x</id></entry><entry><link href=\"" + server.url("/a.xml") + "\"/></entry></feed>");
            assertEquals(SERIES, run("CapAlertUrlTimeSeriesServerParser", server.url("/feed"), "--property", "geoCodeValueName=Code"));
            // The feed is fetched first, then the linked alert.
            assertEquals("/feed /a.xml", server.getRequests().get(0).uri + " " + server.getRequests().get(1).uri);
        }
    }
}
