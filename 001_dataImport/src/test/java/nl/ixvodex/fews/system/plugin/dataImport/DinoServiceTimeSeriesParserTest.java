/*
 * Tests DinoServiceTimeSeriesParser against a LocalHttpServer that returns a SOAP findMeetreeks
 * response, checking both the parsed series and the SOAP request it posted.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class DinoServiceTimeSeriesParserTest {
    @Test
    public void postsSoapRequestPerHeaderAndReadsLevels() throws Exception {
        // The response holds one LEVEL whose date and value become the single event expected
        // below.
        String response = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns2:findMeetreeksResponse xmlns:ns2=\"http://v10.ws.gws.dino.tno.nl/\"><LEVELS>"
                + "<WELL_NITG_NR>B58A0093</WELL_NITG_NR><WELL_TUBE_NR>001</WELL_TUBE_NR>"
                + "<LEVEL><DATE>2024-03-15+12:00</DATE><VALUE>-1.25</VALUE></LEVEL>"
                + "</LEVELS></ns2:findMeetreeksResponse></soap:Body></soap:Envelope>";
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/gws-v10/", 200, response.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
            // The location id is the well number and the tube number joined by '-', and the
            // qualifiers carry the unit SFL that the request asks for.
            assertEquals("series location=B58A0093-001 parameter=findMeetreeks qualifiers=[SFL, null]\n"
                    + "  2024-03-15T12:00:00Z -1.25 flag=0\n", run("DinoServiceTimeSeriesParser", server.url("/gws-v10/Service"),
                    "--header", "B58A0093-001,findMeetreeks", "--period", "2024-03-01,2024-04-01"));
            String request = server.getRequests().get(0).body;
            // The request must split the header's location at '-' into WELL_NITG_NR and
            // WELL_TUBE_NR and send the period dates with a +00:00 offset.
            assertTrue(request, request.contains("<ws:findMeetreeks xmlns:ws=\"http://v10.ws.gws.dino.tno.nl/\"><WELL_NITG_NR>B58A0093</WELL_NITG_NR>"
                    + "<WELL_TUBE_NR>001</WELL_TUBE_NR><START_DATE>2024-03-01+00:00</START_DATE><END_DATE>2024-04-01+00:00</END_DATE><UNIT>SFL</UNIT>"));
        }
    }
}
