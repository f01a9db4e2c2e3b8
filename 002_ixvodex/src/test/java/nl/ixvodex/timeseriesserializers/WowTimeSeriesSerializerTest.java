/*
 * Checks WowTimeSeriesSerializer by exporting SSE input to a local server. It sends one form POST
 * per site with the latest non-NaN value of each parameter. It moves on to the next site when an
 * answer has no body. Given credentials leave the JVM-wide default Authenticator untouched.
 */
package nl.ixvodex.timeseriesserializers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static nl.ixvodex.fews.system.importer.ImportTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Authenticator;
import java.util.Arrays;
import java.util.List;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WowTimeSeriesSerializerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void postsLatestValidValuePerParameterOfEachSite() throws Exception {
        // The later reading is NaN, so the 06:00 value 0.5 is the one that must be sent.
        File file = write(dir.getRoot(), "wow.txt", "03814,0.5,01/01/2020 06:00:00,dailyrainin\n03814,NaN,01/01/2020 07:00:00,dailyrainin\n");
        // answer returns the server, so the server can be set up inside the try-with-resources
        // header.
        try (LocalHttpServer server = new LocalHttpServer().answer("/", "")) {
            run("SseTimeSeriesParser", file.getPath(), "--export", "WowTimeSeriesSerializer", "--destination", server.url("/automaticreading"),
                    "--property", "AwsPin=123456");
            List<LocalHttpServer.Request> requests = server.getRequests();
            assertEquals(1, requests.size());
            assertEquals("POST", requests.get(0).method);
            // The body is split on & so that fields are compared regardless of order. The AwsPin
            // property becomes siteAuthenticationKey, and dateutc is URL-encoded.
            List<String> fields = Arrays.asList(requests.get(0).body.split("&"));
            assertTrue(fields.toString(), fields.containsAll(Arrays.asList("siteid=03814", "siteAuthenticationKey=123456",
                    "softwaretype=FewsWowExport1.0", "dailyrainin=0.5", "dateutc=2020-01-01%2006%3A00%3A00")));
            // Exactly five fields, so no field beyond the five checked above is sent.
            assertEquals(5, fields.size());
        }
    }

    @Test
    public void answerWithoutBodyGoesOnToTheNextSite() throws Exception {
        File file = write(dir.getRoot(), "wow.txt", "S1,0.5,01/01/2020 06:00:00,dailyrainin\nS2,0.7,01/01/2020 06:00:00,dailyrainin\n");
        // Status 204 with an empty body gives the serializer an answer with nothing to read.
        try (LocalHttpServer server = new LocalHttpServer().answer("/", 204, new byte[0], null)) {
            run("SseTimeSeriesParser", file.getPath(), "--export", "WowTimeSeriesSerializer", "--destination", server.url("/wow"),
                    "--property", "AwsPin=123456");
            // Both sites must still be posted after the bodiless answer.
            assertEquals(2, server.getRequests().size());
        }
    }

    @Test
    public void credentialsAreNotMadeTheDefaultAuthenticator() throws Exception {
        File file = write(dir.getRoot(), "wow.txt", "S1,0.5,01/01/2020 06:00:00,dailyrainin\n");
        // Authenticator.getDefault is process-wide state. Capturing it before the run lets the
        // check after the server closes show that the credentials were not installed globally.
        Authenticator before = Authenticator.getDefault();
        try (LocalHttpServer server = new LocalHttpServer().answer("/", "")) {
            run("SseTimeSeriesParser", file.getPath(), "--export", "WowTimeSeriesSerializer", "--destination", server.url("/wow"),
                    "--property", "AwsPin=123456", "--user", "u", "--password", "pw");
        }
        // assertSame compares identity, so even an equal but newly set Authenticator would fail.
        assertSame(before, Authenticator.getDefault());
    }
}
