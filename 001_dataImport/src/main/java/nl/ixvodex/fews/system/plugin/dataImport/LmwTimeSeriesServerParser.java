/*
 * Fetches time series over a SIP connection, one query per header per day, and feeds the returned
 * values to a content handler. A caller first supplies the headers and a bounded period through
 * the two setters, then calls parse with the server URL and credentials. parse opens one
 * connection, walks every header and every day of the period, and closes the connection in a
 * finally block. Each reply that is not an error goes to the private parse, which splits it into
 * value/flag items and stamps them with evenly spaced times from the queried day.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.net.URL;
import java.sql.Date;
import java.util.Locale;

import nl.ixvodex.lib.sipconnect.SslSipClient;
import nl.ixvodex.lib.sipconnect.SslSipUtils;
import nl.ixvodex.lib.sipconnect.SslSipWrapper;
import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class LmwTimeSeriesServerParser implements ServerParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer, PeriodConsumer {
	private static final Logger log = Logger.getLogger(LmwTimeSeriesServerParser.class);

	private FastDateFormat dateFormat = null;
	private TimeSeriesHeader[] headers = null;
	private Period period = Period.ANY_TIME;
	private TimeSeriesContentHandler contentHandler = null;

	public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
		headers = timeSeriesHeaders;
	}

	public void setPeriod(final Period period) {
		this.period = period;
	}

	public void parse(final URL url, final String username, final String password, final TimeSeriesContentHandler contentHandler) throws Exception {
		// The day loop needs real start and end times, so setPeriod must be called with a bounded
		// period before parse.
		if (period == Period.ANY_TIME) throw new IllegalStateException("period should be specified");

		// Day starts are derived from the zone's raw offset only, so zones with daylight saving
		// time are refused.
		if (contentHandler.getDefaultTimeZone().useDaylightTime())
			throw new UnsupportedOperationException("Day light saving time zone not supported by LMW " + contentHandler.getDefaultTimeZone());

		// Kept in a field because the private parse writes the values to it.
		this.contentHandler = contentHandler;
		final SslSipClient client = SslSipUtils.openConnection(SslSipWrapper.INSTANCE, url, username, password);
		try {
			dateFormat = FastDateFormat.getInstance("dd-MM-yyyy", contentHandler.getDefaultTimeZone(), Locale.getDefault(), dateFormat);
			// headers must already be set through setTimeSeriesHeaders; each header becomes the
			// handler's current series before its values are written.
			for (int i = 0; i < headers.length; i++) {
				final TimeSeriesHeader header = headers[i];
				contentHandler.setNewTimeSeriesHeader(header);
				final String locationId = header.getLocationId();
				final String parameterId = header.getParameterId();
				if (header.getQualifierCount() > 2 && log.isInfoEnabled())
					log.info("Only two qualifiers will be used - location/parameter: " + locationId + '/' + parameterId);
				// The first qualifier picks the command (default WN) and the second the database
				// (default LMW); the AS command is sent without the trailing DATA option.
				final String command = header.getQualifierCount() < 1 ? "WN" : header.getQualifierId(0);
				final String databaseId = header.getQualifierCount() < 2 ? "LMW" : header.getQualifierId(1);
				final String querySuffix = TextUtils.equals(command, "AS") ? "" : ",DATA";
				// Starts one day before the period because a query for date D covers 23:50 on D
				// through the next day, so the day before the start supplies the first day's
				// values.
				for (long time = period.getStartTime() - 24 * 3600 * 1000L; time < period.getEndTime(); time += 24 * 3600 * 1000L) {
					final String dateString = dateFormat.format(time);
					final String sipCommandLine = command + ' ' + databaseId + ',' + locationId + ',' + parameterId + ",+23:51," + dateString
							+ ",23:50" + querySuffix + '\r';
					final String resultString = client.sendCommand(sipCommandLine);
					// A reply beginning with '?' is logged and skipped, and the loop goes on with
					// the next day.
					if (resultString.startsWith("?")) {
						log.error("Error/warning: " + resultString + " while retrieving data for " + locationId + '/' + parameterId + " - date: " + new Date(time));
					} else {
						// Rounds the query time down to a whole day on a grid shifted by the
						// zone's raw offset, giving the zone's midnight of the queried date.
						final long startOfDay = DateUtils.floorTime(time, -contentHandler.getDefaultTimeZone().getRawOffset(), 24 * 3600 * 1000L);
						parse(resultString, startOfDay);
					}
				}
			}
		}
		finally {
			SslSipUtils.closeConnection(client);
		}
	}

	private void parse(final String resultString, long time) {
		// The first two characters of the reply are skipped before the items, separated by ';',
		// are read.
		final String[] items = TextUtils.split(resultString.substring(2), ';');
		final long timeStep;
		// 144 items mean a ten-minute step and 24 an hourly one; any other count spreads the items
		// over one day, e.g. 48 items give 86,400,000 / 48 = 1,800,000 ms.
		if (items.length == 144) {
			// use ten minutes time interval
			timeStep = 10 * 60 * 1000L;
		} else if (items.length == 24) {
			// use hourly time interval
			timeStep = 3600 * 1000L;
		} else {
			// spread the values evenly over the day
			timeStep = 24 * 3600 * 1000L / items.length;
		}
		// The first item is stamped at startOfDay + 24 h − step, e.g. 23:50 on the queried date
		// for 144 items, matching the 23:50 start in the query; the last item lands 143 × 10 =
		// 1430 min later.
		time += (24 * 3600 * 1000L) - timeStep; // day start time to end time
		final String[] buffer = new String[4];
		for (int i = 0; i < items.length; i++) {
			// Items that do not split into exactly a value and a flag write nothing, but time
			// still advances so later items keep their slots.
			final int count = TextUtils.split(items[i], '/', buffer);
			if (count == 2) {
				// Values are read with '.' as decimal separator; the three setters only fill
				// current fields, which applyCurrentFields then commits as one value.
				contentHandler.setValue('.', buffer[0]);
				contentHandler.setFlag(buffer[1]);
				contentHandler.setTime(time);
				contentHandler.applyCurrentFields();
			}
			time += timeStep;
		}
	}
}
