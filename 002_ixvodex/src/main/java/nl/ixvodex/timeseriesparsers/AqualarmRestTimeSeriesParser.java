/*
 * Imports time series from a REST service that needs a session token. parse first formats the
 * period bounds in GMT and rejects periods that are too long. It then logs in once with a JSON
 * POST and reuses that token in a GET for each configured header. Each measurements reply is
 * stream-parsed with Jackson, and every value/timeStamp pair found in an array is fed to the
 * handler. setPeriod and setTimeSeriesHeaders must be called before parse, and both requests use
 * the same timeout.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.BackupServerUrlConsumer;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AqualarmRestTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer,
		TimeSeriesHeadersConsumer, BackupServerUrlConsumer {

	private static final Logger log = LogManager.getLogger();
	public static final String LOGIN_ENDPOINT = "/api/v1/auth/login";
	public static final String MEASUREMENTS_ENDPOINT = "/api/v1/measurements/";

	/**
	 * Shared by the request query (via fastDateFormat) and by the handler when it parses reply
	 * timestamps, so both sides read the same GMT text with a literal Z.
	 */
	private static final String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private final FastDateFormat fastDateFormat = FastDateFormat.getInstance(datePattern, TimeZoneUtils.GMT, Locale.getDefault(), null);
	private static final char decimalSeparator = '.';

	private Period period = null;
	private TimeSeriesHeader[] headers = null;
	/**
	 * Used as both connect and read timeout, in milliseconds; setConnectionTimeout never lets it
	 * drop below 60000.
	 */
	private int connectionTimeOut = 60000;
	private final JsonFactory jsonFactory;

	public AqualarmRestTimeSeriesParser() {
		this.jsonFactory = new JsonFactory();
	}

	@Override
	public void parse(URL url, String userName, String password, TimeSeriesContentHandler handler) throws Exception {
		String pStartTime = fastDateFormat.format(period.getStartTime());
		String pEndTime = fastDateFormat.format(period.getEndTime());
		// the REST service only accepts periods of at most one month
		long oneMonthMs = DateUtils.getTime(2001, 2, 1) - DateUtils.getTime(2001, 1, 1);
		// The limit is the fixed span DateUtils gives between month 1 and month 2 of 2001, not the
		// length of the requested months. A period exactly that long is still accepted, because
		// the test is strictly greater.
		if (period.getDuration() > oneMonthMs)
			throw new Exception("Configured period is larger than one month, which is not supported by the aqualarm service.");

		// Returns null rather than throwing when login fails or the reply has no token, and that
		// null is then sent as the Session-Token header of every measurements request.
		String sessionToken = getSessionToken(url.toString() + LOGIN_ENDPOINT, userName, password);

		for (TimeSeriesHeader toi : headers) {
			toi.getTimeStep().getType();
			String locationID = toi.getLocationId();
			String parameterID = toi.getParameterId();

			// URLEncoder turns a space into '+', which a URL path does not read as a space, so '+'
			// is rewritten to %20: "Loc A" gives "Loc+A" and then "Loc%20A". A literal '+' in the
			// id is already %2B, so the rewrite leaves it alone.
			String locEncoded = URLEncoder.encode(locationID, "utf-8").replaceAll("\\+", "%20");
			String paramEncoded = URLEncoder.encode(parameterID, "utf-8").replaceAll("\\+", "%20");

			parseTimeSeriesJson(url.toString() + MEASUREMENTS_ENDPOINT + locEncoded + "/" + paramEncoded +
					"?startTime=" + pStartTime + "&endTime=" + pEndTime, handler, sessionToken, locationID, parameterID);
		}
	}

	/**
	 * UnknownHostException is a subclass of IOException and is caught first, so it is rethrown and
	 * aborts the whole parse loop. Any other IOException is only logged, so the caller moves on to
	 * the next header. A null stream means the failure was already logged.
	 */
	public void parseTimeSeriesJson(String url, TimeSeriesContentHandler handler,String sessionToken, String locID, String paramID) throws Exception{


		InputStream is = null;
		try {
			is = openHttpInputStream(url, sessionToken);
			if (is==null)
				return;
			parseJsonContent(handler, locID, paramID, is);
		} catch (UnknownHostException e) {
			throw new IOException(String.format("Unable to connect to host at URL %s: %s", url, e.getMessage()));
		} catch (IOException e1) {
			log.warn(e1);
			return;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}



	/**
	 * Reads "value" / "timeStamp" field pairs found inside json arrays and passes them to the handler.
	 */
	public void parseJsonContent(TimeSeriesContentHandler handler, String locID, String paramID, InputStream is) throws IOException {
		// A flag, not a depth count: any START_ARRAY sets it and any END_ARRAY clears it, whatever
		// the nesting.
		boolean arrayField=false;
		// One header, carrying only location and parameter id, is shared by every point of this
		// reply.
		DefaultTimeSeriesHeader tsh = new DefaultTimeSeriesHeader();
		tsh.setLocationId(locID);
		tsh.setParameterId(paramID);

		try (JsonParser jp = jsonFactory.createParser(is)){
			JsonToken currToken=null;
			String fieldname = null;
			while( (currToken=jp.nextToken())!=null){
				if (currToken==JsonToken.START_ARRAY)
					arrayField=true;
				if (currToken==JsonToken.END_ARRAY)
					arrayField=false;
				if (currToken==JsonToken.END_OBJECT)
					continue;
				if (arrayField){
					fieldname=null;
					if (currToken==JsonToken.FIELD_NAME){
						fieldname = jp.getCurrentName();
						// A point is kept only when "value" is directly followed by "timeStamp".
						// For {"value": 3.2, "timeStamp": t} the handler gets "3.2" at t. For
						// {"timeStamp": t, "value": 3.2}, the token after value is END_OBJECT, so
						// nothing is applied.
						if (TextUtils.equals("value", fieldname)) {
							jp.nextToken();
							// For a number token this yields its text, and for a JSON null it
							// yields null.
							String sVal = jp.getValueAsString();
							currToken=jp.nextToken();
							 if (currToken == JsonToken.FIELD_NAME) {
								 fieldname = jp.getCurrentName();
								 if (TextUtils.equals("timeStamp", fieldname)) {
									 jp.nextToken();
									 String ts = jp.getValueAsString();
									 handler.setTime(TimeZoneUtils.GMT, datePattern, ts);
									 handler.setTimeSeriesHeader(tsh);
									 handler.setValue(decimalSeparator, sVal);
									 // Time, header and value must all be set before this call,
									 // which commits them as one point.
									 handler.applyCurrentFields();
								 }
							 }
						}
					}
				}
			}
		}

	}


	/**
	 * POSTs escaped credentials as JSON and reads the whole reply as UTF-8. It returns the token
	 * only when "Session-Token" is the first field of the top-level object.
	 * {"Session-Token":"abc"} gives "abc", but {"user":"x","Session-Token":"abc"} gives null.
	 * Every exception is caught and logged, and null is returned.
	 */
	public String getSessionToken(String urlS, String user, String pass) throws Exception {
		HttpURLConnection connection = null;
		String loginjsonInputString = "{\n" + "\"login\": \""+ escapeJson(user) + "\",\n" + "\"password\": \"" + escapeJson(pass) + "\"\n}";
		try {

			if (log.isDebugEnabled())
				log.debug("getting url: " + urlS);
			URL url = new URL(urlS);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", Integer.toString(loginjsonInputString.length()));
			connection.setDoOutput(true);
			connection.setReadTimeout(connectionTimeOut);
			connection.setConnectTimeout(connectionTimeOut);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			// getOutputStream already connects, so the later connect() call has no further effect.
			try(DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
				wr.write( loginjsonInputString.getBytes());
			} 
			connection.connect();

			try (InputStream is = connection.getInputStream()) {

				String responseAnswer = IOUtils.readText(is, "error", StandardCharsets.UTF_8);

				try (JsonParser jp = jsonFactory.createParser(responseAnswer)) {
					JsonToken currToken = jp.nextToken();
					if (currToken == JsonToken.START_OBJECT) {
						currToken = jp.nextToken();
					}
					if (currToken == JsonToken.FIELD_NAME) {
						String cf = jp.getCurrentName();
						if (TextUtils.equals("Session-Token", cf)) {
							jp.nextToken();
							return jp.getValueAsString();
						}
					}
				}
				log.warn("Could not find a session token in the json response '" + responseAnswer + "'");
			}
		} catch (Exception ex) {
			// An HTTP error status makes getInputStream throw, so those replies also end here and
			// are logged.
			if (connection != null) {
				InputStream errorStream = connection.getErrorStream();
				String ea = "An error occurred accessing url: " + urlS;
				if (errorStream != null) {
					ea = IOUtils.readText(errorStream, "error", StandardCharsets.UTF_8);
				}
				log.warn(ex);
			}

		}
		return null;

	}

	// escapes quotes, backslashes and control characters for use inside a json string literal
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		// quoteAsString escapes the content but adds no surrounding quotes; the login body
		// supplies those.
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}

	public void setPeriod(Period period) {
		this.period = period;
	}

	/**
	 * Returns the open response stream, which the caller must close, or null after logging any
	 * failure.
	 */
	private InputStream openHttpInputStream(String urlS,  String sessionToken) throws Exception {
		HttpURLConnection connection = null;
		try {

			if (log.isDebugEnabled())
				log.debug("getting url: " + urlS);
			URL url = new URL(urlS);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Session-Token", sessionToken);
			connection.setDoOutput(true);
			connection.setReadTimeout(connectionTimeOut);
			connection.setConnectTimeout(connectionTimeOut);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.connect();
			return connection.getInputStream();
		} catch (Exception ex) {

			if (connection != null) {
				InputStream errorStream = connection.getErrorStream();
				String ea = "An error occurred accessing url: " + urlS;
				if (errorStream != null) {
					ea = IOUtils.readText(errorStream, "error", StandardCharsets.UTF_8);
				}
				log.warn(ex);
			}

		}
		return null;

	}

	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] headers) {
		this.headers = ObjectUtils.unsafe(headers);
	}

	@Override
	public void setBackupServerUrls(URL[] backupServerUrls) {
	}

	@Override
	public void setConnectionTimeout(int connectionTimeOut) {
		// Floors the timeout at 60 seconds: 30000 becomes 60000, while 90000 stays 90000.
		this.connectionTimeOut = connectionTimeOut < 60 * 1000 ? 60 * 1000 : connectionTimeOut;
	}
}
