package nl.ixvodex.fews.system.plugin.dataImport;

import java.util.HashSet;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import ucar.nc2.Variable;

/**
 * Builds the time series header for a NetCDF variable (one station and ensemble member of it) and sets it as the
 * new header of the content handler. Configured in place of the parsers' own headers.
 */
public interface TimeSeriesHeaderFactory {
	/**
	 * @param stationIndex index in the station dimension, 0 when there is none
	 * @param ensembleIndex index in the ensemble dimension, -1 when there is none
	 * @param forecastTime the forecast reference time of the file, Long.MIN_VALUE when unknown
	 * @param externalParameterId the parameter id the parser found, may be null
	 * @param externalLocationId the location id the parser found, may be null
	 * @param warnings collects warnings, each told once per variable
	 * @return false when the variable (for this station and member) must be skipped
	 */
	boolean setNewTimeSeriesHeaderInContentHandler(TimeSeriesContentHandler contentHandler, Variable variable, int stationIndex, int ensembleIndex, long forecastTime, String externalParameterId, String externalLocationId, HashSet<String> warnings);
}
