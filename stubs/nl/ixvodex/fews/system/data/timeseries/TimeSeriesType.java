// Stand-in for the host's time series types, by their integer id in the database (0 and 1 are the external ones).
package nl.ixvodex.fews.system.data.timeseries;

public enum TimeSeriesType {
    EXTERNAL_HISTORICAL, EXTERNAL_FORECASTING, SIMULATED_HISTORICAL, SIMULATED_FORECASTING;

    public static TimeSeriesType getByIntId(int intId) {
        return intId >= 0 && intId < values().length ? values()[intId] : null;
    }
}
