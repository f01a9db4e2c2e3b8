/*
 * Builds a small Access database with UCanAccess holding a TimeSeries table, inserts four rows and
 * checks what FewsDatabaseTimeSeriesParser prints for them.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import static nl.ixvodex.fews.system.importer.ImportTestSupport.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FewsDatabaseTimeSeriesParserTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsSingleValueRowsAndBlobsAndSkipsModifiersAndSimulatedSeries() throws Exception {
        File mdb = new File(dir.getRoot(), "fews.mdb");
        // newdatabaseversion=V2003 makes UCanAccess create the .mdb file when it does not exist
        // yet.
        try (Connection connection = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newdatabaseversion=V2003")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE TimeSeries (creatorTaskRunId VARCHAR(20), blobId VARCHAR(20), moduleInstanceId VARCHAR(20),"
                        + " parameterId VARCHAR(20), qualifierSetId VARCHAR(20), locationId VARCHAR(20), beginTime DATETIME, endTime DATETIME,"
                        + " timeSeriesType INTEGER, ensembleMemberId VARCHAR(20), [blob] BLOB, creationTime DATETIME, synchLevel INTEGER,"
                        + " expiryTime DATETIME, valueType INTEGER, timeStepId VARCHAR(20), externalForecastingStartTime DATETIME,"
                        + " constantFlag INTEGER, maxValue DOUBLE)");
            }
            // two 13-byte records of the stand-in blob layout: time, value, flag
            ByteBuffer blob = ByteBuffer.allocate(26).putLong(1704067200000L).putFloat(2.5f).put((byte) 0).putLong(1704070800000L).putFloat(3.5f).put((byte) 3);
            // Each row is blobId, locationId, parameterId, beginTime, endTime, timeSeriesType,
            // blob, constantFlag, maxValue, in the order the insert below uses them. The blob's
            // 13-byte records are an 8-byte time, a 4-byte float and a flag byte, big-endian:
            // 1704067200000 ms is 2024-01-01T00:00Z with 2.5 and flag 0, and 3600000 ms later
            // comes 3.5 with flag 3.
            Object[][] rows = {
                    {"1", "S1", "H", "2024-01-01 00:00:00", "2024-01-01 00:00:00", 0, null, 0, 1.5},
                    {"2", "S2", "Q", "2024-01-01 00:00:00", "2024-01-01 01:00:00", 0, blob.array(), null, 3.5},
                    {"MOD_1", "S3", "H", "2024-01-01 00:00:00", "2024-01-01 00:00:00", 0, null, 0, 9.0},
                    {"3", "S4", "H", "2024-01-01 00:00:00", "2024-01-01 00:00:00", 2, null, 0, 9.0}};
            // Of the 19 columns only the nine placeholders vary; the rest hold the same values for
            // all rows.
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO TimeSeries VALUES ('run1', ?, 'import', ?, NULL, ?, ?, ?, ?, NULL, ?,"
                    + " #2024-01-02 00:00:00#, 0, NULL, 0, 'SETS3600', NULL, ?, ?)")) {
                for (Object[] row : rows) {
                    insert.setString(1, (String) row[0]);
                    insert.setString(2, (String) row[2]);
                    insert.setString(3, (String) row[1]);
                    insert.setTimestamp(4, java.sql.Timestamp.valueOf((String) row[3]));
                    insert.setTimestamp(5, java.sql.Timestamp.valueOf((String) row[4]));
                    insert.setInt(6, (Integer) row[5]);
                    insert.setBytes(7, (byte[]) row[6]);
                    // setObject lets the S2 row pass null for constantFlag, which setInt could not
                    // take.
                    insert.setObject(8, row[7]);
                    insert.setDouble(9, (Double) row[8]);
                    insert.execute();
                }
            }
        }
        // S1 prints its maxValue 1.5 as one value at its begin time, S2 prints its blob records,
        // and the rows with blob id MOD_1 and with timeSeriesType 2 are absent.
        assertEquals("series location=S1 parameter=H\n"
                + "  2024-01-01T00:00:00Z 1.5 flag=0\n"
                + "series location=S2 parameter=Q\n"
                + "  2024-01-01T00:00:00Z 2.5 flag=0\n"
                + "  2024-01-01T01:00:00Z 3.5 flag=3\n", run("FewsDatabaseTimeSeriesParser", mdb.getPath()));
    }
}
