/*
 * Runs CovademTimeSeriesParser against a local HTTP server for two answer shapes: records for
 * area, and column arrays for area2.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class CovademTimeSeriesParserTest {
    @Test
    public void getsAreaWithAppIdAndReadsAfternoonTimes() throws Exception {
        // One record holding depth, position, clearance, hdop and a datetime for ship S1.
        try (LocalHttpServer server = new LocalHttpServer().answer("/c/area?", "[{\"gpslat\":52.1,\"gpslon\":4.3,\"waterdepth\":3.2,"
                + "\"underkeelclearance\":0.5,\"gpshdop\":1,\"datetime\":\"2021-01-01 13:00:00\",\"shipid\":\"S1\"}]")) {
            // The latitude and longitude bounds and each parameter id come from --property.
            String out = run("CovademTimeSeriesParser", server.url("/c"), "--period", "2021-01-01,2021-01-02", "--property", "appId=APP1",
                    "--property", "latMin=51", "--property", "latMax=53", "--property", "lonMin=4", "--property", "lonMax=5",
                    "--property", "waterDepthParameterId=WD", "--property", "lattitudeParameterId=LAT", "--property", "longitudeParameterId=LON",
                    "--property", "ukcParameterId=UKC", "--property", "hdopParameterId=HDOP");
            // The record gives one value per configured parameter id, with shipid as location.
            // 13:00:00 stays 13:00Z, so hours are read on a 24-hour clock.
            assertEquals("series location=S1 parameter=WD\n  2021-01-01T13:00:00Z 3.2 flag=0\n"
                    + "series location=S1 parameter=LAT\n  2021-01-01T13:00:00Z 52.1 flag=0\n"
                    + "series location=S1 parameter=LON\n  2021-01-01T13:00:00Z 4.3 flag=0\n"
                    + "series location=S1 parameter=UKC\n  2021-01-01T13:00:00Z 0.5 flag=0\n"
                    + "series location=S1 parameter=HDOP\n  2021-01-01T13:00:00Z 1.0 flag=0\n", out);
            // The bounds are sent as given. The period is sent as startDate and endDate with a GMT
            // suffix, and params is a fixed list.
            assertEquals("/c/area?latMin=51&latMax=53&lonMin=4&lonMax=5&startDate=2021-01-01T00:00:00GMT&endDate=2021-01-02T00:00:00GMT"
                    + "&params=[ship,gps,wd]", server.getRequests().get(0).uri);
            // The appId property is sent as the AppId header.
            assertEquals("APP1", server.getRequests().get(0).header("AppId"));
        }
    }

    @Test
    public void area2WithoutHdopParameterSkipsHdop() throws Exception {
        // Per the expected output, details rows hold the time and the location id 7, points hold
        // latitude and longitude, and waterdepth holds clearance then depth.
        try (LocalHttpServer server = new LocalHttpServer().answer("/c/area2?", "{\"details\":[[1609506000000,2.5,7]],"
                + "\"points\":[[52.1,4.3,1.0]],\"waterdepth\":[[0.5,3.2]]}")) {
            // Without hdopParameterId there is no HDOP series, even though each points row has a
            // third value.
            assertEquals("series location=7 parameter=WD\n  2021-01-01T13:00:00Z 3.2 flag=0\n"
                    + "series location=7 parameter=LAT\n  2021-01-01T13:00:00Z 52.1 flag=0\n"
                    + "series location=7 parameter=LON\n  2021-01-01T13:00:00Z 4.3 flag=0\n"
                    + "series location=7 parameter=UKC\n  2021-01-01T13:00:00Z 0.5 flag=0\n",
                    run("CovademTimeSeriesParser", server.url("/c"), "--period", "2021-01-01,2021-01-02", "--property", "areaNumber=2",
                            "--property", "waterDepthParameterId=WD", "--property", "lattitudeParameterId=LAT",
                            "--property", "longitudeParameterId=LON", "--property", "ukcParameterId=UKC"));
        }
    }
}
