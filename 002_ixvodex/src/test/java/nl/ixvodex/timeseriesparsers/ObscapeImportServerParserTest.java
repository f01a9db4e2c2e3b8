/*
 * Checks that the Obscape server parser sends one GET per station, carrying the user as username
 * and the password as key, turns each requested JSON field into a series, and logs the raw
 * response when asked. Each test starts a LocalHttpServer with a canned JSON body, points the
 * parser at server.url, then checks either the printed series or the URIs the server recorded.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.Test;

public class ObscapeImportServerParserTest {
    @Test
    public void getsEachStationWithKeyAndReadsNumericFields() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/ob/api?x=1&username=u&key=k&station=S1&", "{\"data\":["
                + "{\"timeOfMeasurement\":1580558400,\"distance_to_water\":1146.3,\"battery\":null,\"status\":\"ok\"}]}")) {
            // Two headers for the same station S1 give two series from one response; the JSON null
            // for battery becomes NaN, and 1580558400 epoch seconds is 2020-02-01T12:00:00Z.
            assertEquals("series location=S1 parameter=distance_to_water\n  2020-02-01T12:00:00Z 1146.3 flag=0\n"
                    + "series location=S1 parameter=battery\n  2020-02-01T12:00:00Z NaN flag=0\n",
                    run("ObscapeImportServerParser", server.url("/ob/api?x=1"), "--header", "S1,distance_to_water", "--header", "S1,battery",
                            "--period", "2020-02-01,2020-02-02", "--user", "u", "--password", "k"));
            // The period is appended last as from/to local date-times at midnight, after the
            // credentials and station.
            assertEquals("/ob/api?x=1&username=u&key=k&station=S1&from=2020-02-01T00:00:00&to=2020-02-02T00:00:00",
                    server.getRequests().get(0).uri);
            // Both headers name S1, and only one request is recorded, so headers of one station
            // share a request.
            assertEquals(1, server.getRequests().size());
        }
    }

    @Test
    public void debugModeLogsTheResponse() throws Exception {
        StringWriter log = new StringWriter();
        // The "%m" layout writes only the message text into the StringWriter, so the raw JSON can
        // be searched for.
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m").build(), null, log, "obscape", false, true);
        appender.start();
        // Additivity false keeps these debug messages out of the other configured appenders.
        LoggerConfig config = new LoggerConfig(ObscapeImportServerParser.class.getName(), Level.DEBUG, false);
        config.addAppender(appender, null, null);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // updateLoggers must follow addLogger for the new level to take effect; the finally block
        // undoes both so later tests do not keep debug logging.
        context.getConfiguration().addLogger(config.getName(), config);
        context.updateLoggers();
        try (LocalHttpServer server = new LocalHttpServer().answer("/ob/api", "{\"data\":[{\"timeOfMeasurement\":1580558400,\"distance_to_water\":1146.3}]}")) {
            run("ObscapeImportServerParser", server.url("/ob/api?x=1"), "--header", "S1,distance_to_water", "--period", "2020-02-01,2020-02-02",
                    "--user", "u", "--password", "k", "--property", "logResponseForDebugging=true");
        } finally {
            context.getConfiguration().removeLogger(config.getName());
            context.updateLoggers();
        }
        assertTrue(log.toString(), log.toString().contains("\"distance_to_water\":1146.3"));
    }

    @Test
    public void stationIdIsEncodedInTheQuery() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/ob/api", "{\"data\":[]}")) {
            run("ObscapeImportServerParser", server.url("/ob/api?x=1"), "--header", "S#1 &2,battery", "--period", "2020-02-01,2020-02-02", "--user", "u", "--password", "k");
            // The station id must be form-encoded ('#' as %23, space as '+', '&' as %26); an
            // unencoded '&' would end the station parameter early.
            assertTrue(server.getRequests().get(0).uri, server.getRequests().get(0).uri.contains("&station=S%231+%262&from="));
        }
    }
}
