/*
 * Downloads measurements for each distinct location in the configured headers, one GET request per
 * location with credentials, station and period appended as query parameters. Each JSON response
 * is streamed into the content handler. Period and headers must be set before parse, and the
 * properties only toggle debug logging. A new JSON parser is created per location, so header
 * caches are not shared between locations.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.ServerParserUtil;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObscapeImportServerParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, TimeSeriesHeadersConsumer, PropertiesConsumer
{
	private final static Logger log = LogManager.getLogger();
	private Period period = null;
	private TimeSeriesHeader[] headers = null;
	private final static String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
	private boolean logResponseForDebugging = false;

	@Override
	public void setPeriod(Period period)
	{
		this.period = period;
	}

	@Override
	public void setProperties(Properties properties)
	{
		logResponseForDebugging = properties.getBool("logResponseForDebugging", false);
	}

	@Override
	public void setTimeSeriesHeaders(TimeSeriesHeader[] headers)
	{
		this.headers = ObjectUtils.unsafe(headers);
	}

	@Override
	public void parse(URL url, String username, String password, TimeSeriesContentHandler ch) throws Exception
	{
		// Start and end are formatted in the handler's default time zone, for example
		// 2021-07-21T14:00:00.
		final FastDateFormat format = FastDateFormat.getInstance(datePattern, ch.getDefaultTimeZone(), Locale.US, null);
		String fromTime = format.format(period.getStartDate());
		String toTime = format.format(period.getEndDate());
		// Locations come from a set, so the request order is unspecified.
		Set<String> locationIds = Arrays.stream(headers).map(h -> h.getLocationId()).collect(Collectors.toSet());
		for (String locationId : locationIds)
		{
			// The supplied url must already contain a query string, since the parameters are
			// appended starting with an ampersand. Username and key are inserted as given; only
			// the station id is URL-encoded.
			String input = url + "&username=" + username + "&key=" + password + "&station=" + URLEncoder.encode(locationId, StandardCharsets.UTF_8) + "&from=" + fromTime+ "&to=" + toTime;
			try (InputStream in = ServerParserUtil.getInputStream(ServerParserUtil.RequestMethod.GET, input))
			{
				// With debug logging on, the first response is read as text and logged, then parse
				// returns. Nothing is imported and later locations are not requested.
				if (logResponseForDebugging)
				{
					String response = IOUtils.readText(in, "soap.response", StandardCharsets.UTF_8);
					log.debug("This is the response received importing Obscape data: \n {}", response);
					return;
				}
				else
				{
				     handleResponse(in, ch, locationId);
				}
			} catch (UnknownHostException e) {
				throw new IOException(String.format("Unable to connect to host at URL %s: %s", url, e.getMessage()));
			} catch (JsonParseException e) {
				throw new IOException(String.format("Invalid json found at URL %s: %s", url, e.getMessage()));
			} catch (IOException e) {
				log.warn("Failed to import data for URL %s, message %s", url, e.getMessage());
			}
		}
	}

	/**
	 * A fresh JsonFactory and parser are created for each response.
	 */
	private static void handleResponse(InputStream in, TimeSeriesContentHandler ch, String locationId) throws IOException {
		JsonFactory factory = new JsonFactory();
		new ObscapeImportJsonParser(locationId).parse(factory, in, ch);
	}

}
