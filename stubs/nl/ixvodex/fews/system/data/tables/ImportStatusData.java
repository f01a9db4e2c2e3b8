// Stand-in for the host's row of the import status table: per data feed, the last import and the file counts.
package nl.ixvodex.fews.system.data.tables;

import java.util.Date;

public class ImportStatusData {
    private final String masterControllerId;
    private final String dataFeedId;
    private final String directory;
    private final long lastImportTime;
    private final long expiryTimeSpanMillis;
    private final String lastFileImported;
    private final int filesImportedCount;
    private final int filesFailedCount;
    private final String comment;

    public ImportStatusData(String masterControllerId, String dataFeedId, String directory, long lastImportTime, long expiryTimeSpanMillis,
                            String lastFileImported, int filesImportedCount, int filesFailedCount, String comment) {
        this.masterControllerId = masterControllerId;
        this.dataFeedId = dataFeedId;
        this.directory = directory;
        this.lastImportTime = lastImportTime;
        this.expiryTimeSpanMillis = expiryTimeSpanMillis;
        this.lastFileImported = lastFileImported;
        this.filesImportedCount = filesImportedCount;
        this.filesFailedCount = filesFailedCount;
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "dataFeed=" + dataFeedId + " folder=" + directory + " imported=" + filesImportedCount + " failed=" + filesFailedCount
                + " lastFile=" + lastFileImported + " lastImportTime=" + new Date(lastImportTime).toInstant() + " expiryMillis=" + expiryTimeSpanMillis
                + " mc=" + masterControllerId + (comment == null ? "" : " comment=" + comment);
    }
}
