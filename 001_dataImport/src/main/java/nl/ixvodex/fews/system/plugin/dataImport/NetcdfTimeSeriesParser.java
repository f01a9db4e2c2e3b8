/*
 * Front-end parser that picks a concrete NetCDF reader from the configured import type and
 * forwards each parse call to it. The setters only record configuration. Each parse call then
 * builds a fresh reader through createNetcdfTimeSeriesParser, copies that configuration into it
 * and delegates the file or URL. Import types are matched case-insensitively, and an unknown or
 * null type fails with IllegalArgumentException only when parsing starts, not at construction.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.net.URL;

import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.WildcardPattern;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

public class NetcdfTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, TimeZeroConsumer, PropertiesConsumer, GridStartPointConsumer, TimeSeriesHeadersFactoryConsumer, FileNamePatternConsumer {
	/**
	 * Import type names accepted by the constructor; each maps to one reader class in
	 * createNetcdfTimeSeriesParser.
	 */
	public static final String NETCDF_GRID = "NETCDF-CF_GRID";
	public static final String NETCDF_SCALAR = "NETCDF-CF_TIMESERIES";
	public static final String NETCDF_PROFILE = "NETCDF-CF_PROFILE";
	public static final String NETCDF_SPECTRUM_DEPRECATED = "NETCDF-CF_SPECTRUM_TEMP";
	public static final String NETCDF_SPECTRUM = "NETCDF-CF_SPECTRUM";
	public static final String NETCDF_STF_SCALAR = "NETCDF-STF_TIMESERIES";
	public static final String NETCDF_WDSS2_SPARSE_LAT_LON_GRID = "NETCDF-WDSS2_SPARSE_LAT_LON_GRID";
	private TimeSeriesHeader[] headers = null;
	private Period wantedPeriod = Period.ANY_TIME;
	private long timeZero = System.currentTimeMillis();
	private Properties properties = Properties.NONE;
	/**
	 * The only constructor always replaces this default, so NETCDF_GRID here is never used.
	 */
	private String importType = NETCDF_GRID;
	/**
	 * Stays null unless setGridStartPoint is called, and only the grid reader receives it.
	 */
	private GridCornerType overrulingGridStartPoint = null;
	private TimeSeriesHeaderFactory timeSeriesHeaderFactory = null;
	private WildcardPattern pattern = null;

	@Override
	public void setGridStartPoint(GridCornerType gridCornerType) {
		if(gridCornerType == null) throw new IllegalArgumentException("gridCornerType == null");
		overrulingGridStartPoint = gridCornerType;
	}

	@Override
	public void setTimeSeriesHeaderFactory(TimeSeriesHeaderFactory timeSeriesHeaderFactory) {
		this.timeSeriesHeaderFactory = timeSeriesHeaderFactory;
	}

	public NetcdfTimeSeriesParser(String importType) {
		this.importType = importType;
	}

	@Override
	public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
		this.headers = timeSeriesHeaders;
	}

	@Override
	public void setPeriod(final Period period) {
		this.wantedPeriod = period;
	}

	@Override
	public void setTimeZero(final long timeZero) {
		this.timeZero = timeZero;
	}

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
	
	/**
	 * Maps the type to a reader. For example, "netcdf-cf_timeseries" matches NETCDF_SCALAR
	 * ignoring case and yields a NetcdfScalarTimeSeriesParser. A null type matches no branch and
	 * reaches the exception.
	 */
	private static NetcdfTimeSeriesAbstractParser createNetcdfTimeSeriesParser(String importType, GridCornerType overrulingGridStartPoint) {
		if(NETCDF_GRID.equalsIgnoreCase(importType)) {
			final NetcdfGridTimeSeriesParser parser = new NetcdfGridTimeSeriesParser();
			// Called only when a start point was set, so otherwise the grid reader's own setting
			// is left untouched.
			if(overrulingGridStartPoint != null) parser.setGridStartPoint(overrulingGridStartPoint);
			return parser;
		} 
		else if (NETCDF_SCALAR.equalsIgnoreCase(importType)) {
			return new NetcdfScalarTimeSeriesParser();
		} 
		else if (NETCDF_SPECTRUM.equalsIgnoreCase(importType)) {
			return new NetcdfSpectrumTimeSeriesParser();
		} 
		else if (NETCDF_SPECTRUM_DEPRECATED.equalsIgnoreCase(importType)) {
			return new NetcdfDeprecated1DSpectrumTimeSeriesParser();
		} 
		else if (NETCDF_PROFILE.equalsIgnoreCase(importType)) {
			return new NetcdfProfileTimeSeriesParser();
		} 
		else if (NETCDF_STF_SCALAR.equalsIgnoreCase(importType)) {
			return new NetcdfTimeSeriesTsStfParser();
		} 
		else if (NETCDF_WDSS2_SPARSE_LAT_LON_GRID.equalsIgnoreCase(importType)) {
			return new NetcdfWdss2SparseLatLonGridTimeSeriesParser();
		} else {
			throw new IllegalArgumentException("Unknown NetCDF import type "+importType+" for NetCDF import. Please configure one of import types "+NETCDF_GRID+", "+NETCDF_SCALAR+", "+NETCDF_SPECTRUM+" or "+NETCDF_PROFILE+'.');
		}

	}
	
	/**
	 * Copies this object's settings into a new reader. On the reader, setTimeSeriesHeaders fills
	 * its header map right away, and setProperties also derives its variable identification
	 * method.
	 */
	private static NetcdfTimeSeriesAbstractParser createNetcdfTimeSeriesParser(String importType, GridCornerType overrulingGridStartPoint, TimeSeriesHeaderFactory timeSeriesHeaderFactory, TimeSeriesHeader[] headers, Period wantedPeriod, Properties properties, long timeZero) {
		NetcdfTimeSeriesAbstractParser timeSeriesParser = createNetcdfTimeSeriesParser(importType, overrulingGridStartPoint);
		timeSeriesParser.setTimeSeriesHeaderFactory(timeSeriesHeaderFactory);
		timeSeriesParser.setTimeSeriesHeaders(headers);
		timeSeriesParser.setPeriod(wantedPeriod);
		timeSeriesParser.setProperties(properties); 
		timeSeriesParser.setTimeZero(timeZero);
		
		return timeSeriesParser;
	}
	
	@Override
	public void parse(final File file, final TimeSeriesContentHandler contentHandler) throws Exception {
		final String fileName = file.getName();
		// Only names ending in .nc or .netcdf are handled, compared case-sensitively. Any other
		// file returns without being read and without an error.
		if (fileName.endsWith(".nc") || fileName.endsWith(".netcdf")) {
			final NetcdfTimeSeriesAbstractParser timeSeriesParser = createNetcdfTimeSeriesParser(importType, overrulingGridStartPoint, timeSeriesHeaderFactory, headers, wantedPeriod, properties, timeZero);
			try {
				timeSeriesParser.parse(file, contentHandler);
			} catch (Exception e) {
				// Wraps the failure with the file name and keeps the original exception as the
				// cause.
				throw new Exception("problems parsing netcdf file " + file.getName() + ": " + e.getMessage(), e);
			}
		} 
	}

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler contentHandler) throws Exception {
		// A new reader is built for each call, so its header map starts empty and holds no dataset
		// from an earlier import.
		final NetcdfTimeSeriesAbstractParser timeSeriesParser = createNetcdfTimeSeriesParser(importType, overrulingGridStartPoint, timeSeriesHeaderFactory, headers, wantedPeriod, properties, timeZero);
		// The file-name pattern reaches the reader only on this URL path; the file path does not
		// pass it on.
		timeSeriesParser.setFileNamePattern(pattern);
		timeSeriesParser.parse(url, username, password, contentHandler);
	}

	@Override
	public void setFileNamePattern(final WildcardPattern pattern) {
		this.pattern = pattern;
	}

}
