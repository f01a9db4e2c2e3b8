/*
 * Runs AqualarmTimeSeriesParser against a local HTTP server and checks two things: the Illuminator
 * query it sends, and the rows it reads back.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class AqualarmTimeSeriesParserServerTest {
    @Test
    public void queriesIlluminatorPerHeaderAndReadsRows() throws Exception {
        // The rows come back newest first, matching the DESC order of the query, and NA marks a
        // missing value.
        try (LocalHttpServer server = new LocalHttpServer().answer("/aq/servlet/Illuminator", "<R><Rowset>"
                + "<Row><ParamValue>1.5</ParamValue><ParamDateTime>2020-03-01T06:00:00</ParamDateTime></Row>"
                + "<Row><ParamValue>NA</ParamValue><ParamDateTime>2020-03-01T05:00:00</ParamDateTime></Row></Rowset></R>")) {
            // The printed values are in time order even though the rows are not, and NA prints as
            // NaN.
            assertEquals("series location=L1 parameter=P1\n  2020-03-01T05:00:00Z NaN flag=0\n  2020-03-01T06:00:00Z 1.5 flag=0\n",
                    run("AqualarmTimeSeriesParser", server.url("/aq"), "--header", "L1,P1", "--period", "2020-03-01,2020-03-02T12:30"));
            // The query is a WHERE clause percent-encoded into Param.1. Both period bounds are
            // written as MM-dd-yyyy HH:mm:ss and compared with > and <, and the end keeps the
            // 12:30 given in --period.
            assertEquals("/aq/servlet/Illuminator?QueryTemplate=Aqualarm/XMLQuery&&Content-type=text/XML&&Param.1=WHERE%20PblHistory.LocationCode"
                    + "%20like%20%27L1%27%20AND%20PblHistory.ParamCode%20like%20%27P1%27%20AND%20PblHistory.ParamDateTime%3E%2703-01-2020%2000:00:00%27"
                    + "%20AND%20PblHistory.ParamDateTime%3C%2703-02-2020%2012:30:00%27%20ORDER%20BY%20PblHistory.ParamDateTime%20DESC&&RowCount=100000",
                    server.getRequests().get(0).uri);
        }
    }

    @Test
    public void idsAreEncodedInTheQuery() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/aq/servlet/Illuminator", "<R><Rowset></Rowset></R>")) {
            // Uses ids containing #, a space and &, which must be encoded so they cannot break the
            // query string.
            run("AqualarmTimeSeriesParser", server.url("/aq"), "--header", "L#1,P 1&x", "--period", "2020-03-01,2020-03-02");
            assertEquals(1, server.getRequests().size());
            String uri = server.getRequests().get(0).uri;
            // The space inside an id becomes +, while the spaces of the SQL text are %20.
            assertTrue(uri, uri.contains("LocationCode%20like%20%27L%231%27%20AND%20PblHistory.ParamCode%20like%20%27P+1%26x%27%20AND"));
        }
    }
}
