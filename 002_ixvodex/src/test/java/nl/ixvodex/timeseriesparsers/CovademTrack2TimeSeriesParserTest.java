/*
 * Runs CovademTrack2TimeSeriesParser against a local HTTP server, with one track2 request for each
 * day of the period.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class CovademTrack2TimeSeriesParserTest {
    @Test
    public void getsTrackPerDayWithAppIdAndTakesShipIdAsLocation() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().answer("/t/me/track2/", "{}").answer("/t/me/track2/123?year=2021&month=1&day=1&", "{\"details\":"
                + "[[1609506000000,2.5,123,0]],\"points\":[[52.1,4.3,1.0]],\"waterdepth\":[[0.5,3.2]]}")) {
            // The location in --header is the ship id in the request path. Only the WD and LAT
            // headers are asked for.
            String out = run("CovademTrack2TimeSeriesParser", server.url("/t"), "--header", "123,WD", "--header", "123,LAT",
                    "--period", "2020-12-31T06:00,2021-01-01T18:00", "--property", "appId=APP1", "--property", "waterDepthParameterId=WD",
                    "--property", "lattitudeParameterId=LAT");
            // The time comes from the details row, depth from waterdepth and latitude from points.
            assertEquals("series location=123 parameter=WD\n  2021-01-01T13:00:00Z 3.2 flag=0\n"
                    + "series location=123 parameter=LAT\n  2021-01-01T13:00:00Z 52.1 flag=0\n", out);
            // The period starts at 2020-12-31T06:00, so the first request is for that whole day,
            // with sensor=waterdepth.
            assertEquals("/t/me/track2/123?year=2020&month=12&day=31&sensor=waterdepth", server.getRequests().get(0).uri);
            // Four requests are made in all for the two days.
            assertEquals(4, server.getRequests().size());
            // The appId property is sent as the AppId header.
            assertEquals("APP1", server.getRequests().get(3).header("AppId"));
        }
    }
}
