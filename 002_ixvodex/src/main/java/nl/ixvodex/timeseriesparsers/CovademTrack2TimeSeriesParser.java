/*
 * Fetches daily ship track data from an HTTP server and feeds water depth, latitude, longitude,
 * under-keel clearance and optional hdop values to a TimeSeriesContentHandler. The framework sets
 * properties, period and the wanted headers before parse. parse loops over the days of the period
 * and, for each day, makes one request per header, using its location id as the ship id in the
 * path. Each response holds parallel details, points and waterdepth arrays, which parseStream
 * reads into lists and joins by index. It reuses the shared array readers and
 * CovademTimeSeriesParser.writeValuesToHandler.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.timeseriesparsers.CovademTimeSeriesParserUtil.ShipMeasurement;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser reading time series from the marin track2 interface. For every day of
 * the period and every wanted time series one request is made, using the
 * location id of the time series.
 * <p>
 * The wanted time series are taken from the time series sets in the import
 * module.
 */
public class CovademTrack2TimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer,
		PropertiesConsumer, TimeSeriesHeadersConsumer {
	private static final Logger log = LogManager.getLogger();
	private final FastDateFormat simpleDateFormat = FastDateFormat.getInstance("yyyy-MM-dd hh:mm:ss", TimeZoneUtils.GMT,
			Locale.US, null);
	private final FastDateFormat requestFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssz", TimeZoneUtils.GMT,
			Locale.US, null);

	private Properties properties = null;
	private Period period = null;
	/**
	 * Only the location ids of these headers are used, and each one is requested for every day of
	 * the period.
	 */
	private TimeSeriesHeader[] timeSeriesHeaders = null;

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
	@Override
	public void setPeriod(final Period period) {
		this.period = period;
	}
	@Override
	public void setTimeSeriesHeaders(final TimeSeriesHeader[] headers) {
		// Stored for parse, which rejects a null or empty array.
		timeSeriesHeaders = TimeSeriesHeader.clasz.copyOfArray(headers);
	}
	@Override
	public void parse(final URL baseUrl, final String username, final String password,
			final TimeSeriesContentHandler contentHandler) throws Exception {
		// check that there are headers
		if (timeSeriesHeaders == null || timeSeriesHeaders.length == 0) {
			// Thrown before any request, so a missing time series set fails the whole import
			// instead of producing nothing.
			throw new Exception(
					"Config.Error: no wanted time series found. Please use time series sets in the import module.");
		}
		// get start and end time
		final long startTime = period.getStartTime();
		final long endTime = period.getEndTime();
		// create calendar and set to startTime
		final FastGregorianCalendar startCalendar = FastGregorianCalendar.getInstance(contentHandler.getDefaultTimeZone(), Locale.US, null);
		startCalendar.setTimeInMillis(startTime);
		// create end calendar and set to endTime
		final FastGregorianCalendar endCalendar = FastGregorianCalendar.getInstance(contentHandler.getDefaultTimeZone(), Locale.US, null);
		endCalendar.setTimeInMillis(endTime);
		// iterate over requests for all days from startTime until
		// endTime
		long currentMillis = startCalendar.getTimeInMillis();
		// Loops while the current day's start is strictly before the end. For example, a start at
		// 06:00 on day D and an end at 03:00 on D+2 give requests for D and D+1, because D+2 at
		// 06:00 is not before the end. Equal start and end make no request.
		while (startCalendar.before(endCalendar)) {
			final FastGregorianCalendar currentCalendar = FastGregorianCalendar.getInstance(contentHandler.getDefaultTimeZone(), Locale.US, null);
			// A separate calendar reads the date fields, so startCalendar is moved only by the day
			// step at the bottom of the loop.
			currentCalendar.setTimeInMillis(currentMillis);
			final String year = String.valueOf(currentCalendar.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so January's 0 becomes month=1. Day and month are sent
			// without leading zeros.
			final String month = String.valueOf(currentCalendar.get(Calendar.MONTH) + 1);
			final String day = String.valueOf(currentCalendar.get(Calendar.DAY_OF_MONTH));

			// Properties are read again for each day. The timeout is seconds times 1000, with a
			// default of 100 seconds.
			long connectionTimoutMs = properties.getInt("connectionTimeOut", 100) * 1000l;
			final String waterDepthParam = properties.getString("waterDepthParameterId");
			final String hdopParam = properties.getString("hdopParameterId");
			final String ukcParam = properties.getString("ukcParameterId");

			final String lattitudeParam = properties.getString("lattitudeParameterId");
			final String longitudeParam = properties.getString("longitudeParameterId");
			final String appId = properties.getString("appId");

			// for each requested timeseries execute request
			for (final TimeSeriesHeader timeSeriesHeader : timeSeriesHeaders) {
				final String stationId = timeSeriesHeader.getLocationId();
				// perform request to fetch json file
				final URL url = new URL(baseUrl + "/me/track2/" + stationId + "?year=" + year + "&month=" + month + "&day="
						+ day + "&sensor=waterdepth");

				log.info("Connecting to track server with URL:" + url);
				// Each request gets its own connection. getInputStream sends it and throws
				// IOException on an HTTP error status, which aborts the remaining headers and
				// days.
				final InputStream inputStream = CovademTrack2TimeSeriesParser.getHttpURLConnection(url, connectionTimoutMs, appId)
						.getInputStream();
				parseStream(contentHandler, waterDepthParam, lattitudeParam, longitudeParam, hdopParam, ukcParam,
						inputStream);
				log.info("finished reading data from track server");
			}
			// increment Date by 1 day for next request
			startCalendar.add(Calendar.DATE, 1);
			currentMillis = startCalendar.getTimeInMillis();
		}

	}

	/**
	 * Same setup as the utility's getHttpURLConnection: int-cast timeouts and an AppId header.
	 */
	public static HttpURLConnection getHttpURLConnection(final URL url, long connectionTimoutMs, final String appId)
			throws IOException {
		// set Propertys of the HttpUrlConnection

		final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout((int) connectionTimoutMs);
		urlConnection.setReadTimeout((int) connectionTimoutMs);
		urlConnection.setDoInput(true);
		urlConnection.setRequestProperty("AppId", appId);

		return urlConnection;
	}

	/**
	 * Static and stateless. It collects the three arrays in whatever order they appear, then
	 * writes one sample per waterdepth row, using the same index in every list. details and points
	 * therefore need at least as many rows as waterdepth, or get throws IndexOutOfBoundsException.
	 */
	public static void parseStream(final TimeSeriesContentHandler contentHandler, final String waterDepthParam,
			final String lattitudeParam, final String longitudeParam, final String hdopParam, final String ukcParam,
			final InputStream inputStream) throws IOException {
		final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
	
		// read JSON file and extract needed fields
		JsonFactory jfactory = new JsonFactory();
		try (JsonParser parser = jfactory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			JsonToken fieldname;
			// track2
			// details: [[millis, draught, shipId, ...]]
			// points: [[gpslat, gpslon, gpshdop]]
			// waterdepth: [[ukc, waterDepth]]
			ArrayList<Date> details = new ArrayList<Date>();
			ArrayList<Double> hdops = new ArrayList<Double>();
			ArrayList<Double> lons = new ArrayList<Double>();
			ArrayList<Double> lats = new ArrayList<Double>();
			// Ids are kept as doubles so that an id text with a decimal part still parses.
			ArrayList<Double> ids = new ArrayList<Double>();
			ArrayList<Double> waterDepthList = new ArrayList<Double>();
			ArrayList<Double> ukcList = new ArrayList<Double>();
			while ((fieldname = parser.nextToken()) != null) {
				if (fieldname == JsonToken.FIELD_NAME) {
					final String token = parser.getCurrentName();

					if (TextUtils.equals("waterdepth", token)) {
                        CovademTimeSeriesParserUtil.parseArea2OrTrack2WaterDepth(parser, ukcList, waterDepthList);
					} else if (TextUtils.equals("details", token)) {
                        parseTrack2Details(parser, details, ids);
					} else if (TextUtils.equals("points", token)) {
                        CovademTimeSeriesParserUtil.parseArea2OrTrack2Points(parser, lats, lons, hdops);
					}
				}
			}

			for (int i = 0; i < waterDepthList.size(); i++) {

				ShipMeasurement shipMeasurement = new ShipMeasurement();
				CovademTimeSeriesParserUtil.reset(shipMeasurement);
				shipMeasurement.ukc = ukcList.get(i);
				shipMeasurement.waterDepth = waterDepthList.get(i);
				// longValue drops any fraction, so an id of 244.0 becomes the location id "244".
				shipMeasurement.shipId = String.valueOf(ids.get(i).longValue());
				shipMeasurement.lat = lats.get(i);
				shipMeasurement.lon = lons.get(i);
				shipMeasurement.hdop = hdops.get(i);
				shipMeasurement.dateTime = details.get(i);

				// This writer takes the location id from shipMeasurement.shipId and does not
				// advance the parser.
				CovademTimeSeriesParser.writeValuesToHandler(timeSeriesHeader, shipMeasurement, contentHandler,
						waterDepthParam, lattitudeParam, longitudeParam, hdopParam, ukcParam, parser);
			}
		}
	}


	/**
	 * Works like the area2 details reader but for four-value rows [millis, draught, shipId, x].
	 * After the id two tokens are consumed, the fourth value and the row's END_ARRAY, so the next
	 * END_ARRAY closes the outer array.
	 */
	private static void parseTrack2Details(final JsonParser parser, ArrayList<Date> dateTimes, ArrayList<Double> shipIds)
			throws IOException {
		JsonToken fieldname;
		parser.nextToken();// first array open
		while ((fieldname = parser.nextToken()) != null) {
			if (fieldname.isStructStart()) {
				// fetch milis and add to dateTimes
				parser.nextToken();
				// Accepts only integer text. The millis become the sample time directly, with no
				// time-zone conversion.
				long millis = Long.parseLong(parser.getText());
				dateTimes.add(new Date(millis));
				// skip draught
				parser.nextToken();
				// fetch ship id and add to ids
				parser.nextToken();
				double id = Double.parseDouble(parser.getText());
				shipIds.add(id);
				// skip the remaining values
				parser.nextToken();
				parser.nextToken();
			} else if (fieldname.isStructEnd()) {
				break;
			}
		}
	}



}
