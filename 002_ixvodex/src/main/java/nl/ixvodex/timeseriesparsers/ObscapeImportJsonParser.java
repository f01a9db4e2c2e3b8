/*
 * Reads a JSON object whose data field holds an array of measurement objects and sends every
 * numeric field of each object to a content handler as a value for one location. parse moves the
 * streaming parser past the opening tokens and calls parseResult once per array element.
 * parseResult sets the time from the first field, then treats every following field name as a
 * parameter id. Headers are cached per location and parameter, so each pair gets one header object
 * for the lifetime of this parser.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObscapeImportJsonParser {
	private final static String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
	private SimpleDateFormat simpleDateFormat = null;
	private TimeSeriesContentHandler contentHandler = null;
	private final String locationId;
	private final static Logger log = LogManager.getLogger();
	/**
	 * The key is the location id followed directly by the parameter id, with no separator.
	 */
	private final Map<String, DefaultTimeSeriesHeader> headerMap = new HashMap<>();

	public ObscapeImportJsonParser(String locationId) {
		this.locationId = locationId;
	}

	public void parse(JsonFactory factory, InputStream in, TimeSeriesContentHandler ch)
			throws IOException {
		simpleDateFormat = new SimpleDateFormat(datePattern);
		simpleDateFormat.setTimeZone(ch.getDefaultTimeZone());
		contentHandler = ch;

		try (JsonParser parser = factory.createParser(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			// The first field of the root object must be named data; any other name returns
			// without reading values.
			parser.nextToken(); // {
			parser.nextToken();
			if (!parser.getCurrentName().equals("data"))
				return; //no data
			parser.nextToken(); // data

			JsonToken token;
			// The END_ARRAY of the data array ends reading, and each START_OBJECT inside it is one
			// measurement.
			while ((token = parser.nextToken()) != null) {
				if (token == JsonToken.END_ARRAY)
					return;
				if (token == JsonToken.START_OBJECT)
					parseResult(parser);
			}
		}
	}

	/**
	 * // Structure of the file
	 * //  [
	 * //  {
	 * //    "timeOfMeasurement": 1626875730,
	 * //    "distance_to_water": 1146.3,
	 * //    ...
	 * //  },
	 * //  {
	 * //    "timeOfMeasurement": 1626879330,
	 * //    "distance_to_water": 1145.4,
	 * //    ...
	 * //  },
	 * //  {
	 * //    "timeOfMeasurement": 1626882930,
	 * //    "distance_to_water": 1144.1,
	 * //    ...
	 */
	private void parseResult(JsonParser parser)
			throws IOException {
		// The time field must come first in every object. Example: 1626875730 seconds becomes
		// 1626875730000 ms.
		parser.nextToken(); // timeofMeasurement
		parser.nextToken(); // value
		// time is in seconds since 1970, so multiply times 1000
		Long val = Long.valueOf(parser.getText());
		contentHandler.setTime(val * 1000);
		parser.nextToken(); // parameter
		String parameterId;
		float value;
		String text = "";
		// Runs while the current token has a field name, so it stops at the end of the measurement
		// object.
		while ((parameterId = parser.getCurrentName()) != null) {
			DefaultTimeSeriesHeader info = headerMap.get(locationId + parameterId);
			if (info == null) {
				info = new DefaultTimeSeriesHeader();
				info.setLocationId(locationId);
				info.setParameterId(parameterId);
				headerMap.put(locationId + parameterId, info);
			}
			parser.nextToken(); // value
			text = parser.getText();
			// A JSON null becomes NaN, which is passed on as a missing value.
			if (text.equals("null"))
				value = Float.NaN;
			else {
				try {
					value = Float.valueOf(text);
				} catch (NumberFormatException te) {
					parser.nextToken();
					continue;
				}
			}
			contentHandler.setTimeSeriesHeader(info);
			contentHandler.setValue(value);
			// A value is applied only when the handler accepts this header both for all times and
			// for the current time.
			if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() && !contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
				contentHandler.applyCurrentFields();
			parser.nextToken();
		}
	}
}
