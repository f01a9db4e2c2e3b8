/*
 * Checks that UyUteConventionalServerParser posts the period, reads each Medidas record of a SOAP
 * 1.2 answer, and splits the records by Macromedidor into one MWH series per meter. A SOAP 1.2
 * fault answer must give no output.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class UyUteConventionalServerParserTest {
    @Test
    public void postsPeriodAndReadsEveryMedidasRecord() throws Exception {
        // This is a template for one record: the two %d slots fill the hour and the meter number,
        // and %s fills the Empezada text. The decimal comma in 12,5 must read as 12.5.
        String record = "<b:Medidas><b:Fecha>2020-03-01T0%d:00:00</b:Fecha><b:Macromedidor>M%d</b:Macromedidor><b:MWH>12,5</b:MWH><b:Empezada>%s</b:Empezada></b:Medidas>";
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The records have Empezada set to false, empty and true. All three appear in the
            // output, so Empezada does not filter records out.
            server.answer("/ute", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><ObtenerMedidasConfirmadasResponse xmlns=\"http://tempuri.org/\">"
                    + "<ObtenerMedidasConfirmadasResult xmlns:b=\"urn:ute\"><b:ItemsMedidas>" + String.format(record, 0, 1, "false")
                    + String.format(record, 1, 1, "") + String.format(record, 0, 2, "true")
                    + "</b:ItemsMedidas></ObtenerMedidasConfirmadasResult></ObtenerMedidasConfirmadasResponse></s:Body></s:Envelope>");
            // The two M1 records form one series in time order, and the M2 record forms a second
            // series.
            assertEquals("series location=M1 parameter=MWH\n"
                    + "  2020-03-01T00:00:00Z 12.5 flag=0\n"
                    + "  2020-03-01T01:00:00Z 12.5 flag=0\n"
                    + "series location=M2 parameter=MWH\n"
                    + "  2020-03-01T00:00:00Z 12.5 flag=0\n", run("UyUteConventionalServerParser", server.url("/ute"),
                    "--header", "M1,MWH", "--header", "M2,MWH", "--period", "2020-03-01,2020-03-02"));
            String body = server.getRequests().get(0).body;
            // The period is sent as FechaInicial and FechaFinal in yyyy-MM-dd form.
            assertTrue(body, body.contains("<tem:FechaInicial>2020-03-01</tem:FechaInicial>") && body.contains("<tem:FechaFinal>2020-03-02</tem:FechaFinal>"));
        }
    }

    @Test
    public void logsSoap12FaultOfErrorResponse() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The answer is a SOAP 1.2 fault whose reason text sits in s:Reason/s:Text, sent with
            // status 500.
            server.answer("/ute", 500, ("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault><s:Reason>"
                    + "<s:Text xml:lang=\"es\">Error</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>").getBytes("UTF-8"), null);
            // The run must finish with no series instead of failing on the error status.
            assertEquals("", run("UyUteConventionalServerParser", server.url("/ute"), "--header", "M1,MWH", "--period", "2020-03-01,2020-03-02"));
        }
    }
}
