/*
 * Drives the LMW server parser against a local line-based peer and checks both the series it
 * prints and the commands it sent, one per day.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import nl.ixvodex.fews.system.importer.LocalLinePeer;

import org.junit.Test;

public class LmwTimeSeriesServerParserTest {

    @Test
    public void asksOneDayPerCommandFromTheDayBeforeThePeriodAndSkipsRefusedDays() throws Exception {
        StringBuilder day = new StringBuilder("OK");
        for (int i = 0; i < 144; i++) day.append(i == 0 ? "" : ";").append(i).append("/10");
        // The peer answers only for 31-12-2023, with OK and 144 value/quality pairs i/10. The
        // expected output puts element 1 at 00:00 and element 2 at 00:10 of the period. The ?err
        // reply for 01-01-2024 adds nothing.
        try (LocalLinePeer peer = new LocalLinePeer(command -> command.contains("31-12-2023") ? day.toString() : "?err")) {
            assertEquals("series location=L1 parameter=P1\n"
                    + "  2024-01-01T00:00:00Z 1.0 flag=10\n"
                    + "  2024-01-01T00:10:00Z 2.0 flag=10\n",
                    run("LmwTimeSeriesServerParser", peer.url(), "--header", "L1,P1", "--period", "2024-01-01T00:00,2024-01-01T00:10"));
            assertEquals(Arrays.asList("WN LMW,L1,P1,+23:51,31-12-2023,23:50,DATA", "WN LMW,L1,P1,+23:51,01-01-2024,23:50,DATA"), peer.getCommands());
        }
    }
}
