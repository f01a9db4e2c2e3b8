/*
 * Base for NetCDF time-series readers. It opens a dataset, stores it in netcdfFile and hands
 * control to the subclass's parse(handler), which reads that open dataset together with the
 * configuration kept here. The configuration setters must run before either public parse method,
 * since the subclass reads these fields while parsing. A local file is opened once and closed in a
 * finally block. A URL is expanded by NetcdfOpenDap into datasets that are opened, parsed and
 * closed one by one, and a parsing failure for one of them is logged and skipped.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;

import nl.ixvodex.util.FileNamePatternConsumer;
import nl.ixvodex.util.NetcdfUtils;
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

import org.apache.log4j.Logger;

import ucar.nc2.dataset.NetcdfDataset;

public abstract class NetcdfTimeSeriesAbstractParser implements FileParser<TimeSeriesContentHandler>, ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer, TimeZeroConsumer, PropertiesConsumer, TimeSeriesHeadersFactoryConsumer, FileNamePatternConsumer {
	private static final Logger log = Logger.getLogger(NetcdfTimeSeriesAbstractParser.class);
	/**
	 * Set by each public parse method just before the subclass parse runs and closed afterwards,
	 * so it holds a usable dataset only during that call.
	 */
	protected NetcdfDataset netcdfFile = null;
	private TimeSeriesHeader[] headers;
	/**
	 * Keyed by parameter id and location id joined with an underscore: parameter H at location L1
	 * gives key H_L1. Insertion order is kept, and the first header seen for a key wins.
	 */
	protected LinkedHashMap<String, TimeSeriesHeader> wantedHeadersMap = new LinkedHashMap<String, TimeSeriesHeader>();
	protected Period wantedPeriod = Period.ANY_TIME;
	protected long timeZero = System.currentTimeMillis();
	protected Properties properties = Properties.NONE;
	/**
	 * Derived from properties in setProperties; it stays 0 if setProperties is never called.
	 */
	protected int variableIdentificationMethod = 0;
	protected TimeSeriesHeaderFactory timeSeriesHeaderFactory = null;
	private WildcardPattern pattern = null;

	@Override
	public void setTimeSeriesHeaderFactory(TimeSeriesHeaderFactory timeSeriesHeaderFactory) {
		this.timeSeriesHeaderFactory = timeSeriesHeaderFactory;
	}

	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
		this.headers = timeSeriesHeaders;
		setHeadersToRead();
	}

	@Override
	public void setPeriod(Period period) {
		this.wantedPeriod = period;
	}

	@Override
	public void setTimeZero(long timeZero) {
		this.timeZero = timeZero;
	}

	/**
	 * Adds headers without clearing the map. Calling it again with the same headers changes
	 * nothing, and keys from earlier header arrays stay in the map.
	 */
	private void setHeadersToRead() {
		if (headers != null) {
			for (int i=0; i<headers.length; i++) {
				final java.lang.String par = headers[i].getParameterId();
				final java.lang.String loc = headers[i].getLocationId();
				final java.lang.String headerId = par + '_' + loc;
				if (wantedHeadersMap.get(headerId) == null) { // TODO: deal with segments and qualifiers (multiple headers for same par and loc)
					wantedHeadersMap.put(headerId, headers[i]);
				}
			}
		}
	}

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
		variableIdentificationMethod = NetcdfUtils.getVariableIdentificationMethod(properties);
	}

	@Override
	public void parse(final File file, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		try {
			netcdfFile = NetcdfDataset.openDataset(file.getAbsolutePath(), true, null);
		} catch (final Exception e) {
			// Any opening failure becomes an IOException that carries only the message; the cause
			// is not attached.
			throw new java.io.IOException("problems while opening netcdf file: " + e.getMessage());
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("File opened for netcdf import: " + file.getAbsolutePath());
			}
			
			// Repeats the fill already done by setTimeSeriesHeaders; keys that exist are skipped,
			// so no header is duplicated.
			setHeadersToRead(); // adds headers to wantedHeadersMap
			parse(timeSeriesContentHandler);
		} finally {
			// Reached only after a successful open, so netcdfFile is not null here.
			netcdfFile.close();
		}
	}

	@Override
	public void parse(final URL url, final String username, final String password, final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		NetcdfOpenDap openDap = new NetcdfOpenDap(url, username, password, pattern);
		openDap.setConnectionRetryCount(NetcdfOpenDap.getConnectionRetryCount(properties));
		openDap.setConnectionRetryIntervalInMilliseconds(NetcdfOpenDap.getConnectionRetryIntervalInMilliseconds(properties));
		while (openDap.hasNext()) {
			final URL singleDataSetUrl = openDap.next();
			// The open happens outside the try, so a failure to open one dataset ends the whole
			// loop rather than skipping that URL.
			netcdfFile = openDap.openDataSet(singleDataSetUrl);
			try {
				parse(timeSeriesContentHandler);
			}
			catch (final Exception e) {
				log.warn("Exception while parsing NetCDF data from url " + singleDataSetUrl + ". This url will be skipped. Message was: " + e.getMessage(), e);
			}
			finally {
				// Runs for every opened dataset, whether or not parsing failed, so the global
				// credentials provider is reset after each one.
				NetcdfUtils.resetGlobalCredentialsProvider();
				netcdfFile.close();
			}
		}
	}
	
	@Override
	public void setFileNamePattern(WildcardPattern pattern) {
		this.pattern = pattern;
	}

	abstract void parse(final TimeSeriesContentHandler timeSeriesContentHandler) throws Exception;
}
