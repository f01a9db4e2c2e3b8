/*
 * Builds small Access databases with UCanAccess in a temporary folder and checks what the Tmx
 * parser reads from them for the requested headers.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TmxTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Table S1H holds timestamps, values and a status, the first status NULL. ReportDi holds
     * minutes open and closed per channel and location code.
     */
    static File createTmxDatabase(File dir) throws Exception {
        File mdb = new File(dir, "tmx.mdb");
        try (Connection connection = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newdatabaseversion=V2003");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE S1H (TimeStamp DATETIME, [Value] DOUBLE, Status INTEGER)");
            statement.execute("INSERT INTO S1H VALUES (#2024-01-01 00:00:00#, 1.5, NULL)");
            statement.execute("INSERT INTO S1H VALUES (#2024-01-01 01:00:00#, 2.5, 3)");
            statement.execute("CREATE TABLE ReportDi (ReportDate DATETIME, Channel VARCHAR(10), LocCode VARCHAR(10), MinutesOpen INTEGER, MinutesClosed INTEGER)");
            statement.execute("INSERT INTO ReportDi VALUES (#2024-01-02 00:00:00#, 'C1', 'S1', 30, 1410)");
            statement.execute("INSERT INTO ReportDi VALUES (#2024-01-02 00:00:00#, 'C2', 'S1', 5, 1435)");
        }
        return mdb;
    }

    @Test
    public void readsTablePerHeaderAndReportTableByChannelAndLocation() throws Exception {
        File mdb = createTmxDatabase(dir.getRoot());
        // Header S1,H reads table S1H, where a NULL status gives flag 0. S1,C1 with qualifier
        // ReportDi_Closed gives the MinutesClosed 1410 of channel C1, and S2,MISSING gives no
        // series while the run still returns.
        assertEquals("series location=S1 parameter=H\n"
                + "  2024-01-01T00:00:00Z 1.5 flag=0\n"
                + "  2024-01-01T01:00:00Z 2.5 flag=3\n"
                + "series location=S1 parameter=C1 qualifiers=[ReportDi_Closed]\n"
                + "  2024-01-02T00:00:00Z 1410.0 flag=0\n",
                run("TmxTimeSeriesParser", mdb.getPath(), "--header", "S1,H", "--header", "S1,C1,ReportDi_Closed", "--header", "S2,MISSING"));
    }

    @Test
    public void nullValueIsMissing() throws Exception {
        File mdb = new File(dir.getRoot(), "null.mdb");
        try (Connection connection = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newdatabaseversion=V2003");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE S1H (TimeStamp DATETIME, [Value] DOUBLE, Status INTEGER)");
            // Only Value is NULL; status 0 still yields flag 0, so the row is kept as a NaN point.
            statement.execute("INSERT INTO S1H VALUES (#2024-01-01 00:00:00#, NULL, 0)");
        }
        assertEquals("series location=S1 parameter=H\n  2024-01-01T00:00:00Z NaN flag=0\n", run("TmxTimeSeriesParser", mdb.getPath(), "--header", "S1,H"));
    }
}
