/*
 * Writes time series to a SIP server: for each series in the content it collects the values into
 * one semicolon-joined list and sends it as a single command. serialize rejects daylight-saving
 * zones, builds date and time formatters in the content's zone, opens one connection through the
 * replaceable sslSipWrapper and closes it in a finally block. sendTimeSeries and formatValues
 * share currentTimeIndex, firstAvailableTime and stringValues: formatValues fills the list and
 * moves the index, and sendTimeSeries turns the list into a command line.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import nl.ixvodex.lib.sipconnect.SllSipNonSecuredClient;
import nl.ixvodex.lib.sipconnect.SslSipClient;
import nl.ixvodex.lib.sipconnect.SslSipUtils;
import nl.ixvodex.lib.sipconnect.SslSipWrapper;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.ServerSerializer;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

public class LmwTimeSeriesServerSerializer implements ServerSerializer<TimeSeriesContent> {
	private static final Logger log = Logger.getLogger(LmwTimeSeriesServerSerializer.class);

	private FastDateFormat dateFormat = null;
	private FastDateFormat timeFormat = null;
	private FastGregorianCalendar calendar = null;
	private SslSipClient client = null;
	private TimeSeriesContent content = null;
	/**
	 * Next content time index for formatValues to read; formatValues leaves it past the last index
	 * it visited.
	 */
	private int currentTimeIndex = 0;
	/**
	 * Time of the first entry in stringValues, sent as the start date and time of the command.
	 */
	private long firstAvailableTime = 0;
	private List<String> stringValues = new ArrayList<String>();

	// to be able to replace with stub for junit testing.
	private SslSipWrapper sslSipWrapper = SllSipNonSecuredClient.INSTANCE;

	/**
	 * This method is called in junit tests only.
	 *
	 * @param stub identical interface as SslSipWrapper
	 */
	public void setJUnitTestSslSipStub(final SslSipWrapper stub) {
		this.sslSipWrapper = stub;
	}

	public void serialize(final TimeSeriesContent content, final URL url, final String username, final String password) throws Exception {
		if (content.getDefaultTimeZone().useDaylightTime())
			throw new UnsupportedOperationException("Day light saving time zone not supported by LMW " + content.getDefaultTimeZone());

		this.content = content;
		// Start date and time in the command are formatted in the content's own zone, which has a
		// fixed offset after the check above.
		dateFormat = FastDateFormat.getInstance("dd-MM-yyyy", content.getDefaultTimeZone(), Locale.US, dateFormat);
		timeFormat = FastDateFormat.getInstance("HH:mm", content.getDefaultTimeZone(), Locale.US, timeFormat);
		calendar = new FastGregorianCalendar(content.getDefaultTimeZone(), Locale.US);
		client = SslSipUtils.openConnection(this.sslSipWrapper, url, username, password);
		try {
			for (int i = 0, n = content.getTimeSeriesCount(); i < n; i++) {
				// sendTimeSeries reads the current series from content, so the index is set first;
				// it also relies on serialize having set content, the formats, the calendar and
				// client.
				content.setTimeSeriesIndex(i);
				sendTimeSeries();
			}
		}
		finally {
			SslSipUtils.closeConnection(client);
		}
	}

	public void sendTimeSeries() throws Exception {
		final TimeSeriesHeader header = content.getTimeSeriesHeader();
		// The first qualifier picks the command (default VWT) and the second the database (default
		// LMW).
		final String command = header.getQualifierCount() < 1 ? "VWT" : header.getQualifierId(0);
		final String databaseId = header.getQualifierCount() < 2 ? "LMW" : header.getQualifierId(1);
		final String locationId = header.getLocationId();
		final String parameterId = header.getParameterId();

		// The span sent with the command is derived from count and step, so only fixed millisecond
		// steps can be described.
		if (!header.getTimeStep().isEquidistantMillis())
			throw new Exception("Config error. Only simple equidistant time steps are allowed for LMW");

		final long stepMillis = header.getTimeStep().getStepMillis();
		content.setContentTimeIndex(0);
		currentTimeIndex = 0;
		final int n = content.getContentTimeCount();
		// formatValues runs to the end of the content, so this loop sends at most one command per
		// series; a series with no available times sends nothing, because currentTimeIndex is
		// already n when the empty list is found.
		while (currentTimeIndex < n) {
			formatValues();
			if (stringValues.isEmpty()) continue;
			final long startTime = firstAvailableTime;

			// The span runs from the first to the last entry, e.g. 144 entries at a 10-minute step
			// give 143 × 10 = 1430 min, sent as +23:50.
			final long timeSpanMillis = (stringValues.size() - 1) * stepMillis;
			final String sipCommandLine = command + ' ' + databaseId + ',' + locationId + ',' + parameterId + ",+"
					+ formatTimeSpan(timeSpanMillis) + ',' + dateFormat.format(startTime) + ',' + timeFormat.format(startTime)
					+ ',' + TextUtils.join(stringValues, ';') + '\r';
			final String resultString = client.sendCommand(sipCommandLine);
			// A reply starting with '?' is logged together with the command and does not stop the
			// remaining series.
			if (resultString.startsWith("?"))
				log.error("Error sending SIP command " + resultString + '\n' + sipCommandLine);
		}
	}

	/**
	 * Collects rounded value/quality pairs from currentTimeIndex onward into stringValues, one per
	 * step from firstAvailableTime, and leaves currentTimeIndex after the last index read.
	 */
	public void formatValues() {
		stringValues.clear();
		final long stepMillis = content.getTimeSeriesHeader().getTimeStep().getStepMillis();
		final int startDay;
		int i;
		final boolean perDay = false; // splitting per day is disabled
		if (perDay) calendar.setTimeInMillis(content.getTime());
		startDay = calendar.get(Calendar.DAY_OF_YEAR);
		final int n = content.getContentTimeCount();
		// collect the values starting at the current time index
		for (i = currentTimeIndex; i < n; i++) {
			// Moving the content cursor to i makes getTime, isTimeAvailable, isValueMissing and
			// getValue refer to this step.
			content.setContentTimeIndex(i);
			calendar.setTimeInMillis(content.getTime());
			// Times that are not available get no entry; a step without a value between two
			// available times gets a missing entry, so every value keeps its own time.
			if (!content.isTimeAvailable()) continue;
			if (perDay && calendar.get(Calendar.DAY_OF_YEAR) != startDay) break;
			// The first available time anchors the list; the loop below pads gaps with NaN entries
			// of quality 1, e.g. with an hourly step, an entry at 00:00 and the next available
			// time at 03:00, 3 h / 1 h = 3, so two entries are added and the value lands at index
			// 3.
			if (stringValues.isEmpty()) firstAvailableTime = content.getTime();
			while (stringValues.size() < (content.getTime() - firstAvailableTime) / stepMillis) stringValues.add(TextUtils.toString(MathUtils.round(Float.NaN)) + "/1");

			final String qualityCharacteristic = content.isValueMissing() ? "1" : "10"; // missing values get quality 1, others 10
			stringValues.add(TextUtils.toString(MathUtils.round(content.getValue())) + '/' + qualityCharacteristic);
		}
		// Every visited index counts as read, unavailable ones included, so a later call starts
		// after them.
		currentTimeIndex = i;
	}

	/**
	 * Hours are not wrapped at 24 and both parts are padded to at least two digits, e.g.
	 * 90,000,000 ms gives 25 h and 0 min, "25:00"; seconds are dropped.
	 */
	private static String formatTimeSpan(final long millis) {
		final int hours = (int)(millis / 3600000L);
		final int minutes = (int)((millis % 3600000L) / 60000L);
		return TextUtils.padLeft(TextUtils.toString(hours), 2, '0') + ':' + TextUtils.padLeft(TextUtils.toString(minutes), 2, '0');
	}
}
