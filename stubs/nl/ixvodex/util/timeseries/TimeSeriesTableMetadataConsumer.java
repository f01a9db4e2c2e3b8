// Stand-in for the host library's consumer interface: the host hands such a parser the table layout
// (TimeSeriesTableMetadata) of its import.
package nl.ixvodex.util.timeseries;

public interface TimeSeriesTableMetadataConsumer {
    void setTimeSeriesTableMetadata(TimeSeriesTableMetadata timeSeriesTableMetadata);
}
