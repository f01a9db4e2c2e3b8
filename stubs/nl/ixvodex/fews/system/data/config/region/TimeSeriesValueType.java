// Stand-in for the host's kind of values a time series holds, by its integer id in the database.
package nl.ixvodex.fews.system.data.config.region;

public enum TimeSeriesValueType {
    SCALAR, GRID, LONGITUDINAL_PROFILE, POLYGON, SAMPLE;

    public static TimeSeriesValueType getByIntId(int intId) {
        return intId >= 0 && intId < values().length ? values()[intId] : null;
    }
}
