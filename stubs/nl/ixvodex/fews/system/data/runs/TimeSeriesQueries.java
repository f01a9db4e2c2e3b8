// Stand-in for the host's selection of which series of a blob to load; ALL loads every series.
package nl.ixvodex.fews.system.data.runs;

public final class TimeSeriesQueries {
    public static final TimeSeriesQueries ALL = new TimeSeriesQueries();

    private TimeSeriesQueries() {
    }
}
