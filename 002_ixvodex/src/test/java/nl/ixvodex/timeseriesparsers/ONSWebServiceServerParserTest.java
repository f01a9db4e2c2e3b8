/*
 * Checks that the ONS web service parser first gets an access token by a password grant and then
 * sends one data request with a bearer token. The header, period, time step and properties are
 * turned into query parameters.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class ONSWebServiceServerParserTest {
    @Test
    public void fetchesTokenThenRequestsDataWithBearerToken() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The token url is passed to the parser through the tokenUrl property.
            server.answer("/token", "{\"access_token\":\"tok123\",\"token_type\":\"bearer\"}");
            // The result date 01/02/2020 is day/month/year, and Grandeza X becomes the qualifier.
            server.answer("/ons/data?", "{\"Pagina\":0,\"Quantidade\":1,\"Resultados\":[{\"Id\":\"123\",\"Data\":\"01/02/2020\",\"Valor\":12.5,\"Grandeza\":\"X\"}]}");
            // The time step of 3600000 ms, one hour, must be sent as AgregacaoTemporal=HO.
            assertEquals("series location=123 parameter=VZ qualifiers=[X]\n"
                    + "  2020-02-01T00:00:00Z 12.5 flag=0\n", run("ONSWebServiceServerParser", server.url("/ons/data?"),
                    "--header", "123,VZ", "--period", "2020-02-01,2020-02-03", "--time-step", "3600000", "--user", "u", "--password", "p",
                    "--property", "QD=1", "--property", "tokenUrl=" + server.url("/token")));
            List<LocalHttpServer.Request> requests = server.getRequests();
            // The token is fetched first, by POST, with the grant type and user in the form body.
            assertEquals("POST", requests.get(0).method);
            assertTrue(requests.get(0).body, requests.get(0).body.contains("grant_type=password") && requests.get(0).body.contains("username=u"));
            // The period is sent as dd/MM/yyyy, QD as QualidadeDado, the parameter as Grandeza and
            // the location as IDPostoReservatorio.
            assertEquals("/ons/data?DataInicialMedicao=01/02/2020&DataFinalMedicao=03/02/2020&QualidadeDado=1&AgregacaoTemporal=HO"
                    + "&Grandeza=VZ&IDPostoReservatorio=123", requests.get(1).uri);
            // The access_token from the token reply is sent on the data request as a bearer token.
            assertEquals("Bearer tok123", requests.get(1).header("Authorization"));
        }
    }
}
