// Stand-in for the host's storage of the import status table: the stand-in prints each status added.
package nl.ixvodex.fews.system.data.runs;

import java.io.PrintStream;

import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.fews.system.data.tables.ImportStatusData;

public class ImportStatusStorage {
    private final PrintStream out;

    public ImportStatusStorage(PrintStream out) {
        this.out = out;
    }

    public void addAll(ImportStatusData[] importStatusDatas) throws DataStoreException {
        for (ImportStatusData data : importStatusDatas) out.println("import status " + data);
    }
}
