// Stand-in for the host's data store: it hands out the TimeSeriesView a module writes its series to, the default
// expiry of stored series and the import status storage.
package nl.ixvodex.fews.system.data;

import nl.ixvodex.fews.system.data.config.region.ModuleInstanceDescriptor;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.ImportStatusStorage;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesView;

public class DataStore {
    /** Stand-in for the host's runs part of the data store. */
    public static final class Runs {
        private final TimeSeriesBlobs timeSeriesBlobs;

        Runs(TimeSeriesBlobs timeSeriesBlobs) {
            this.timeSeriesBlobs = timeSeriesBlobs;
        }

        public TimeSeriesBlobs getTimeSeriesBlobs() {
            return timeSeriesBlobs;
        }
    }

    /** Stand-in for the host's table of stored series. */
    public static final class TimeSeriesBlobs {
        private final long defaultExpiryTimeSpanMillis;

        TimeSeriesBlobs(long defaultExpiryTimeSpanMillis) {
            this.defaultExpiryTimeSpanMillis = defaultExpiryTimeSpanMillis;
        }

        public long getDefaultExpiryTimeSpanMillis() {
            return defaultExpiryTimeSpanMillis;
        }
    }

    /** Stand-in for the host's storage of the runs tables. */
    public static final class RunsStorage {
        private final ImportStatusStorage importStatusStorage;

        RunsStorage(ImportStatusStorage importStatusStorage) {
            this.importStatusStorage = importStatusStorage;
        }

        public ImportStatusStorage getImportStatusStorage() {
            return importStatusStorage;
        }
    }

    private final TimeSeriesView timeSeriesView;
    private final Runs runs;
    private final RunsStorage runsStorage;

    public DataStore(TimeSeriesView timeSeriesView, long defaultExpiryTimeSpanMillis, ImportStatusStorage importStatusStorage) {
        this.timeSeriesView = timeSeriesView;
        this.runs = new Runs(new TimeSeriesBlobs(defaultExpiryTimeSpanMillis));
        this.runsStorage = new RunsStorage(importStatusStorage);
    }

    public TimeSeriesView createTimeSeriesView(TaskRunDescriptor taskRunDescriptor, ModuleInstanceDescriptor moduleInstanceDescriptor, Ensemble ensemble) {
        return timeSeriesView;
    }

    public Runs getRuns() {
        return runs;
    }

    public RunsStorage getRunsStorage() {
        return runsStorage;
    }
}
