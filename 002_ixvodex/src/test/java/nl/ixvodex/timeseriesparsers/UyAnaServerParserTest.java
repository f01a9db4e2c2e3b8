/*
 * Checks that UyAnaServerParser asks a local HTTP server once per location, with the period added
 * to the URL, and reads DadosHidrometereologicos rows from a diffgram DataTable answer. Only
 * parameters named in a --header become series. A row with an incomplete DataHora and an empty
 * value yields nothing.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class UyAnaServerParserTest {
    @Test
    public void requestsPerLocationAndReadsDataTableRows() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.answer("/ana", "<DataTable xmlns=\"http://tempuri.org/\"><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element/></xs:schema>"
                    + "<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><DocumentElement xmlns=\"\">\n"
                    + "<DadosHidrometereologicos><CodEstacao>741</CodEstacao><DataHora>2011-10-03 12:00:00</DataHora>"
                    + "<Vazao>1566.1</Vazao><Nivel>249</Nivel><Chuva>Trace</Chuva></DadosHidrometereologicos>\n"
                    + "</DocumentElement></diffgr:diffgram></DataTable>");
            // Nivel is in the answer but in no --header, so it gives no series. The text Trace for
            // Chuva must read as 0.01.
            assertEquals("series location=741 parameter=Vazao\n"
                    + "  2011-10-03T12:00:00Z 1566.1 flag=0\n"
                    + "series location=741 parameter=Chuva\n"
                    + "  2011-10-03T12:00:00Z 0.01 flag=0\n", run("UyAnaServerParser", server.url("/ana?codEstacao="),
                    "--header", "741,Vazao", "--header", "741,Chuva", "--period", "2011-10-03,2011-10-04"));
            // The location is appended straight after codEstacao=. The period is sent as
            // dataInicio and dataFim in dd/MM/yy form, so 2011-10-03 becomes 03/10/11.
            assertEquals("/ana?codEstacao=741&dataInicio=03/10/11&dataFim=04/10/11", server.getRequests().get(0).uri);
        }
    }

    @Test
    public void skipsRowWithUnreadableTimeAndEmptyValue() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The first row's DataHora has no time of day and its Vazao is empty, so only the
            // second row may give a value.
            server.answer("/ana", "<DataTable><s/><diffgr:diffgram xmlns:diffgr=\"urn:x\"><DocumentElement>"
                    + "<DadosHidrometereologicos><CodEstacao>741</CodEstacao><DataHora>2011-10-03</DataHora>"
                    + "<Vazao></Vazao><Nivel>248</Nivel><Chuva>0</Chuva></DadosHidrometereologicos>"
                    + "<DadosHidrometereologicos><CodEstacao>741</CodEstacao><DataHora>2011-10-03 13:00:00</DataHora>"
                    + "<Vazao>1570</Vazao><Nivel>250</Nivel><Chuva>0</Chuva></DadosHidrometereologicos>"
                    + "</DocumentElement></diffgr:diffgram></DataTable>");
            // Only the 13:00 value appears, as 1570.0.
            assertEquals("series location=741 parameter=Vazao\n"
                    + "  2011-10-03T13:00:00Z 1570.0 flag=0\n", run("UyAnaServerParser", server.url("/ana?codEstacao="),
                    "--header", "741,Vazao", "--period", "2011-10-03,2011-10-04"));
        }
    }
}
