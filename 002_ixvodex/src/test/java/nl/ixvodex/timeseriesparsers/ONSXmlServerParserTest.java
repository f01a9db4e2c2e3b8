/*
 * Checks that the ONS SOAP parser posts one envelope holding all requested locations and reads
 * each GrandezaHidrologica result as a point. A reply without the expected result element, or with
 * broken XML, must fail the import with a message naming the requested locations.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class ONSXmlServerParserTest {
    @Test
    public void postsOneEnvelopeForAllLocationsAndReadsResult() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The value 12,5 uses a decimal comma. Only location 123 has a result.
            server.answer("/ons", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<GrandezasHidrologicasResponse xmlns=\"http://ons.org.br/Hidrologia/v1\"><GrandezasHidrologicasResult>\n"
                    + "<Pagina>1</Pagina><Quantidade>1</Quantidade><Resultados>\n<GrandezaHidrologica><CodigoEstacao>123</CodigoEstacao>"
                    + "<DataCadastro>01/02/2020</DataCadastro><ValorMedido>12,5</ValorMedido><Grandeza>VZ</Grandeza></GrandezaHidrologica>\n"
                    + "</Resultados></GrandezasHidrologicasResult></GrandezasHidrologicasResponse></s:Body></s:Envelope>");
            // Two headers are requested but only 123 comes back, so 124 gets no series. Grandeza
            // VZ becomes the qualifier of parameter Q.
            assertEquals("series location=123 parameter=Q qualifiers=[VZ]\n"
                    + "  2020-02-01T00:00:00Z 12.5 flag=0\n", run("ONSXmlServerParser", server.url("/ons"), "--header", "123,Q", "--header", "124,Q",
                    "--period", "2020-02-01,2020-02-03", "--time-step", "86400000", "--property", "QD=1"));
            LocalHttpServer.Request request = server.getRequests().get(0);
            // The SOAPAction header must name the GrandezasHidrologicas operation in the v1
            // namespace.
            assertEquals("http://ons.org.br/Hidrologia/v1/GrandezasHidrologicas", request.header("SOAPAction"));
            // All whitespace is removed before comparing, so line breaks in the body do not
            // matter. The daily time step of 86400000 ms must be sent as AgregacaoTemporal DI.
            assertTrue(request.body, request.body.replaceAll("\\s", "").contains("<v1:IdPostoReservatorio><v1:string>123</v1:string><v1:string>124</v1:string>"
                    + "</v1:IdPostoReservatorio><v1:Grandeza>Q</v1:Grandeza><v1:DataInicioMedicao>01/02/2020</v1:DataInicioMedicao>"
                    + "<v1:DataFimMedicao>03/02/2020</v1:DataFimMedicao><v1:QualidadeDado><v1:string>1</v1:string></v1:QualidadeDado>"
                    + "<v1:AgregacaoTemporal>DI</v1:AgregacaoTemporal>"));
        }
    }

    /**
     * The response element is empty, so no GrandezasHidrologicasResult can be found.
     */
    @Test
    public void replyOfAnotherLayoutFailsTheImport() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/ons", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GrandezasHidrologicasResponse xmlns=\"http://ons.org.br/Hidrologia/v1\"/></s:Body></s:Envelope>")) {
            run("ONSXmlServerParser", server.url("/ons"), "--header", "123,Q", "--period", "2020-02-01,2020-02-03", "--time-step", "86400000",
                    "--property", "QD=1");
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("the import of an unreadable reply succeeded");
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so a missing message fails the
            // assertion instead of throwing.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("locations 123"));
        }
    }

    @Test
    public void malformedResultFailsTheImport() throws Exception {
        // The closing tag </Codigo> does not match <CodigoEstacao>, so the XML cannot be parsed.
        try (LocalHttpServer server = new LocalHttpServer().answer("/ons", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<GrandezasHidrologicasResponse xmlns=\"http://ons.org.br/Hidrologia/v1\"><GrandezasHidrologicasResult><Pagina>1</Pagina>"
                + "<Quantidade>1</Quantidade><Resultados><GrandezaHidrologica><CodigoEstacao>123</Codigo></GrandezaHidrologica></Resultados>"
                + "</GrandezasHidrologicasResult></GrandezasHidrologicasResponse></s:Body></s:Envelope>")) {
            run("ONSXmlServerParser", server.url("/ons"), "--header", "123,Q", "--period", "2020-02-01,2020-02-03", "--time-step", "86400000",
                    "--property", "QD=1");
            fail("the import of a malformed reply succeeded");
        } catch (Exception e) {
            // A parse error must also be reported with the requested locations in the message.
            assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("locations 123"));
        }
    }
}
