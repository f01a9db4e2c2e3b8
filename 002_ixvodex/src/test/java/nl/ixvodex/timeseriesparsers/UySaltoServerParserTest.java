/*
 * Checks that UySaltoServerParser posts one SOAP request per location with the period and reads
 * each item of the return. Item child elements whose names match the --header parameters become
 * series. Items whose FechaHora has no time are skipped. An HTTP 500 HTML page with no SOAP fault
 * still lets the next location be requested.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class UySaltoServerParserTest {
    @Test
    public void postsSoapPerLocationAndReadsItems() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // P is empty and Q has no --header, so P must give NaN and Q must give nothing.
            server.answer("/salto", "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><ns1:R xmlns:ns1=\"urn:x\">"
                    + "<return><item><FechaHora>2020-03-01 06:00:00</FechaHora><P></P><H>35.1</H><Q>1200</Q></item></return>"
                    + "</ns1:R></SOAP-ENV:Body></SOAP-ENV:Envelope>");
            // P is printed before H, although the --header options list H first.
            assertEquals("series location=SG1 parameter=P\n"
                    + "  2020-03-01T06:00:00Z NaN flag=0\n"
                    + "series location=SG1 parameter=H\n"
                    + "  2020-03-01T06:00:00Z 35.1 flag=0\n", run("UySaltoServerParser", server.url("/salto"),
                    "--header", "SG1,H", "--header", "SG1,P", "--period", "2020-03-01,2020-03-02"));
            LocalHttpServer.Request request = server.getRequests().get(0);
            // The SOAPAction header must equal this full string, including the
            // #DatosHidrometeorologicos part.
            assertEquals("https://www.saltogrande.org/ws.php#DatosHidrometeorologicos", request.header("SOAPAction"));
            // Whitespace before tags is removed so that only the order and values of idEstacion,
            // fechaDesde and fechaHasta are checked. The dates are sent as plain yyyy-MM-dd
            // strings typed xsd:string.
            assertTrue(request.body, request.body.replaceAll("\\s+<", "<").contains("<idEstacion xsi:type=\"xsd:string\">SG1</idEstacion>"
                    + "<fechaDesde xsi:type=\"xsd:string\">2020-03-01</fechaDesde><fechaHasta xsi:type=\"xsd:string\">2020-03-02</fechaHasta>"));
        }
    }

    @Test
    public void skipsItemWithUnreadableTime() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // This answer has no SOAP envelope. Only the item with a full FechaHora may give a
            // value.
            server.answer("/salto", "<E><B><R><return><item><FechaHora>2020-03-01</FechaHora><P>0</P><H>35.0</H><Q>1100</Q></item>"
                    + "<item><FechaHora>2020-03-01 06:00:00</FechaHora><P>0</P><H>35.1</H><Q>1200</Q></item></return></R></B></E>");
            assertEquals("series location=SG1 parameter=H\n"
                    + "  2020-03-01T06:00:00Z 35.1 flag=0\n", run("UySaltoServerParser", server.url("/salto"),
                    "--header", "SG1,H", "--period", "2020-03-01,2020-03-02"));
        }
    }

    @Test
    public void goesOnAfterErrorPageWithoutFaultString() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Status 500 with an HTML body that holds no faultstring, so the error answer cannot
            // be read as a SOAP fault.
            server.answer("/salto", 500, "<html><body>Internal Server Error</body></html>".getBytes("UTF-8"), null);
            assertEquals("", run("UySaltoServerParser", server.url("/salto"), "--header", "SG0,H", "--header", "SG1,H",
                    "--period", "2020-03-01,2020-03-02"));
            // Both locations must still be requested, so the first error does not stop the run.
            assertEquals(2, server.getRequests().size());
        }
    }
}
