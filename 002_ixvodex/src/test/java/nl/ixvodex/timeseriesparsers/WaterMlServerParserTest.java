/*
 * Checks that WaterMlServerParser, with RequestMultipleLocations set, sends one GetObservation
 * request for all locations that share a parameter and qualifier. Each observation in the answer
 * gets the header of the MonitoringPoint it names.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class WaterMlServerParserTest {
    /**
     * This is a template for one observation: the first %s is the MonitoringPoint gml:id and the
     * second is the value element. The time carries a +01:00 offset, so it reads as 11:00 UTC.
     */
    private static final String OBSERVATION = "<wml2:observationMember><om:OM_Observation><om:observedProperty xlink:href=\"http://x/parameters/H\"/>"
            + "<om:featureOfInterest><wml2:MonitoringPoint gml:id=\"%s\"/></om:featureOfInterest><om:result><wml2:MeasurementTimeseries>"
            + "<wml2:point><wml2:MeasurementTVP><wml2:time>2020-02-01T12:00:00+01:00</wml2:time>%s</wml2:MeasurementTVP></wml2:point>"
            + "</wml2:MeasurementTimeseries></om:result></om:OM_Observation></wml2:observationMember>";

    @Test
    public void requestsLocationsOfOneGroupAndGivesEachObservationItsHeader() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // L2 comes first in the answer with a nil value, and L1 comes second with 1.5.
            server.answer("/wml", "<wml2:Collection xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:wml2=\"http://www.opengis.net/waterml/2.0\""
                    + " xmlns:om=\"http://www.opengis.net/om/2.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                    + String.format(OBSERVATION, "L2", "<wml2:value xsi:nil=\"true\"/>") + String.format(OBSERVATION, "L1", "<wml2:value>1.5</wml2:value>")
                    + "</wml2:Collection>");
            // Series follow the order of the answer, and xsi:nil gives NaN. The third field of
            // each --header becomes the qualifier obs.
            assertEquals("series location=L2 parameter=H qualifiers=[obs]\n"
                    + "  2020-02-01T11:00:00Z NaN flag=0\n"
                    + "series location=L1 parameter=H qualifiers=[obs]\n"
                    + "  2020-02-01T11:00:00Z 1.5 flag=0\n", run("WaterMlServerParser", server.url("/wml"), "--header", "L1,H,obs", "--header", "L2,H,obs",
                    "--period", "2020-02-01,2020-02-02", "--user", "u", "--password", "p", "--property", "RequestMultipleLocations=true"));
            LocalHttpServer.Request request = server.getRequests().get(0);
            // Both locations go into one featureId joined by an encoded comma, L1 before L2, and
            // the qualifier is sent as procedure.
            assertEquals("/wml?request=GetObservation&featureId=L1%2CL2&observedProperty=H&beginPosition=2020-02-01&endPosition=2020-02-02&procedure=obs", request.uri);
            // The --user and --password values must reach the request as a Basic Authorization
            // header.
            assertEquals("Basic dTpw", request.header("Authorization"));
        }
    }
}
