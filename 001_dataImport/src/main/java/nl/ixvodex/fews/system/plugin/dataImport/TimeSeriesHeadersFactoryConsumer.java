package nl.ixvodex.fews.system.plugin.dataImport;

/**
 * Implemented by parsers that take a configured {@link TimeSeriesHeaderFactory}.
 */
public interface TimeSeriesHeadersFactoryConsumer {
	void setTimeSeriesHeaderFactory(TimeSeriesHeaderFactory timeSeriesHeaderFactory);
}
