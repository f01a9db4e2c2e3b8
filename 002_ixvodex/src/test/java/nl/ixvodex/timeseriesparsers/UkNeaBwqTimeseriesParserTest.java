/*
 * Checks that the bathing water quality parser pages through the JSON API until a page has no
 * items. Items with start and end times become a value at the start and 0.0 at the end, and item
 * history is followed by id when asked. Each test serves canned pages from a LocalHttpServer and
 * compares the printed series.
 */
package nl.ixvodex.timeseriesparsers;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import nl.ixvodex.fews.system.importer.LocalHttpServer;

import org.junit.Test;

public class UkNeaBwqTimeseriesParserTest {
    @Test
    public void pagesUntilEmptyItemsAndWritesIncidentStartAndEnd() throws Exception {
        // Pages are requested from the base URL plus ".json", sorted by descending recordDateTime
        // and numbered from 0.
        String page = "/bwq/risk.json?_sort=-recordDateTime&_pageSize=2&_page=";
        // Page 1 returns no items, which ends the paging. The first item's bathingWater is a URL,
        // and its last path segment is used.
        try (LocalHttpServer server = new LocalHttpServer().answer(page + "1", "{\"result\":{\"items\":[]}}").answer(page + "0",
                "{\"result\":{\"items\":[{\"bathingWater\":\"http://h/bwg/sampling-points/ukd1120\",\"recordDateTime\":\"2020-05-01T10:00:00\","
                        + "\"riskLevel\":{\"_value\":2.5}},{\"bathingWater\":\"ukd2\",\"recordDateTime\":\"2020-05-02T21:00:00\",\"start\":"
                        + "\"2020-05-02T08:00:00\",\"end\":\"2020-05-02T20:00:00\",\"riskLevel\":{\"_value\":1}}]}}")) {
            // The first item has no start or end, so it gets one value at recordDateTime. The
            // second has both, so its risk 1 is written at start and 0.0 at end, and its
            // recordDateTime is not used.
            assertEquals("series location=ukd1120 parameter=RISK\n  2020-05-01T10:00:00Z 2.5 flag=0 properties={bathingWater=ukd1120}\n"
                    + "series location=ukd2 parameter=RISK\n  2020-05-02T08:00:00Z 1.0 flag=0 properties={bathingWater=ukd2}\n"
                    + "  2020-05-02T20:00:00Z 0.0 flag=0 properties={bathingWater=ukd2}\n",
                    run("UkNeaBwqTimeseriesParser", server.url("/bwq/risk"), "--property", "locationProperty=bathingWater", "--property",
                            "recordDateTimeProperty=recordDateTime", "--property", "startDateTimeProperty=start", "--property", "endDateTimeProperty=end",
                            "--property", "valueProperty=riskLevel", "--property", "importParameterId=RISK", "--property", "importProperties=bathingWater",
                            "--property", "pageSize=2"));
            // Exactly pages 0 then 1 are requested, in that order.
            assertEquals(page + "0 " + page + "1", server.getRequests().get(0).uri + " " + server.getRequests().get(1).uri);
        }
    }

    @Test
    public void historyFollowsIdPropertyThatIsNoImportProperty() throws Exception {
        // Without pageSize the page size in the URL is 10.
        String page = "/bwq/risk.json?_sort=-recordDateTime&_pageSize=10&_page=";
        try (LocalHttpServer server = new LocalHttpServer().answer(page + "1", "{\"result\":{\"items\":[]}}").answer(page + "0",
                "{\"result\":{\"items\":[{\"bathingWater\":\"ukd1\",\"id\":\"R1\",\"recordDateTime\":\"2020-05-01T10:00:00\"}]}}")
                .answer("/bwq/risk/R1.json?", "{\"result\":{\"items\":[{\"bathingWater\":\"ukd1\",\"recordDateTime\":\"2020-04-01T10:00:00\"}]}}")) {
            // No valueProperty is given, so each record counts as 1.0, and with no
            // importParameterId the parameter is null. The history record comes before the current
            // one, and id adds no properties.
            assertEquals("series location=ukd1 parameter=null\n  2020-04-01T10:00:00Z 1.0 flag=0\n  2020-05-01T10:00:00Z 1.0 flag=0\n",
                    run("UkNeaBwqTimeseriesParser", server.url("/bwq/risk"), "--property", "locationProperty=bathingWater", "--property",
                            "recordDateTimeProperty=recordDateTime", "--property", "startDateTimeProperty=start", "--property", "endDateTimeProperty=end",
                            "--property", "idProperty=id", "--property", "importHistory=true"));
        }
    }
}
