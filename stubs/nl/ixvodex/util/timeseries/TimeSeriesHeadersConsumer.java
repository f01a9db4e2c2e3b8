// Stand-in for the host library's consumer of the wanted time series headers.
package nl.ixvodex.util.timeseries;

public interface TimeSeriesHeadersConsumer {
    void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders);
}
