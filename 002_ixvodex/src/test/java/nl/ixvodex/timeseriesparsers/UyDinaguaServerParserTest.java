/*
 * Checks that UyDinaguaServerParser posts one SOAP request for each --header location, puts the
 * --user name into a wsse security header, and reads the readings from the XML-escaped text inside
 * the return element. Readings whose Fecha has no time are dropped. An empty return for one
 * location does not stop the request for the next.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class UyDinaguaServerParserTest {
    @Test
    public void postsSoapPerLocationAndReadsEscapedReturn() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The return element carries a whole Lecturas document as escaped text, which the
            // parser must unescape and parse again as XML.
            server.answer("/dinagua", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><ns:r xmlns:ns=\"urn:x\">"
                    + "<ns:return>&lt;Lecturas&gt;&lt;Lectura&gt;&lt;Estacion&gt;1001&lt;/Estacion&gt;&lt;Parametro&gt;H&lt;/Parametro&gt;"
                    + "&lt;Fecha&gt;2019-12-01 12:00:00&lt;/Fecha&gt;&lt;Valor&gt;1.25&lt;/Valor&gt;&lt;/Lectura&gt;&lt;/Lecturas&gt;</ns:return>"
                    + "</ns:r></soapenv:Body></soapenv:Envelope>");
            assertEquals("series location=1001 parameter=H\n"
                    + "  2019-12-01T12:00:00Z 1.25 flag=0\n", run("UyDinaguaServerParser", server.url("/dinagua"), "--header", "1001,H",
                    "--period", "2019-12-01,2019-12-04", "--user", "u", "--password", "p", "--property", "Source=H"));
            LocalHttpServer.Request request = server.getRequests().get(0);
            // The SOAPAction header names the getLecturasEstacionFechaHDias operation.
            assertEquals("urn:getLecturasEstacionFechaHDias", request.header("SOAPAction"));
            assertTrue(request.body, request.body.contains("<wsse:Username>u</wsse:Username>"));
            // Whitespace is stripped before matching, so only the order and content of the
            // elements count. args0 is the station, args1 is the start date as yyyyMMdd, and args2
            // is 3, the day count from 2019-12-01 to 2019-12-04.
            assertTrue(request.body, request.body.replaceAll("\\s", "").contains("<pub:getLecturasEstacionFechaHDias><pub:args0>1001</pub:args0>"
                    + "<pub:args1>20191201</pub:args1><pub:args2>3</pub:args2>"));
        }
    }

    @Test
    public void skipsReadingWithUnreadableTime() throws Exception {
        // This is a template for one escaped reading; the two %s slots take the Fecha and the
        // Valor.
        String reading = "&lt;Lectura&gt;&lt;Estacion&gt;1001&lt;/Estacion&gt;&lt;Parametro&gt;H&lt;/Parametro&gt;"
                + "&lt;Fecha&gt;%s&lt;/Fecha&gt;&lt;Valor&gt;%s&lt;/Valor&gt;&lt;/Lectura&gt;";
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The first reading has a date without a time and must be skipped, while the second
            // must still give 1.25.
            server.answer("/dinagua", "<ns:r xmlns:ns=\"urn:x\"><ns:return>&lt;Lecturas&gt;" + String.format(reading, "2019-12-01", "1.00")
                    + String.format(reading, "2019-12-01 12:00:00", "1.25") + "&lt;/Lecturas&gt;</ns:return></ns:r>");
            assertEquals("series location=1001 parameter=H\n"
                    + "  2019-12-01T12:00:00Z 1.25 flag=0\n", run("UyDinaguaServerParser", server.url("/dinagua"), "--header", "1001,H",
                    "--period", "2019-12-01,2019-12-04", "--user", "u", "--password", "p", "--property", "Source=H"));
        }
    }

    @Test
    public void goesOnAfterResponseWithoutReturn() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The answer holds an empty return element with no readings at all.
            server.answer("/dinagua", "<ns:r xmlns:ns=\"urn:x\"><ns:return/></ns:r>");
            // Two locations give no output. The request count below shows that the parser still
            // asked for the second location after the first empty answer.
            assertEquals("", run("UyDinaguaServerParser", server.url("/dinagua"), "--header", "1000,H", "--header", "1001,H",
                    "--period", "2019-12-01,2019-12-04", "--user", "u", "--password", "p", "--property", "Source=H"));
            assertEquals(2, server.getRequests().size());
        }
    }
}
