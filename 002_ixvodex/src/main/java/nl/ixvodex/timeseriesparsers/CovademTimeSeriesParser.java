/*
 * Fetches ship measurements for a bounding box and a period from an HTTP server as one JSON
 * response. It feeds them to a TimeSeriesContentHandler as water depth, latitude, longitude,
 * under-keel clearance and optional hdop values for each ship. The framework sets the period and
 * properties before parse, which builds the query URL, opens the connection and picks one of two
 * readers depending on whether an areaNumber property is set. parseStream reads a flat layout with
 * one field per value, collecting values in the shared shipMeasurement until a shipid field
 * triggers the write. parseArea2Stream reads parallel arrays into lists first and then writes one
 * sample per index. Both readers end in writeValuesToHandler, which the track2 parser also reuses.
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import nl.ixvodex.timeseriesparsers.CovademTimeSeriesParserUtil.ShipMeasurement;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.PropertiesConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.ServerParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser reading time series from the marin server. The bounding box and the
 * time span of the period are passed as url query parameters. The server
 * provides all required parameters in one single json.
 */
public class CovademTimeSeriesParser implements ServerParser<TimeSeriesContentHandler>, PeriodConsumer, PropertiesConsumer {
	private static final Logger log = LogManager.getLogger();
	/**
	 * Set through setPeriod; parse dereferences it, so a period must be set before parse is
	 * called.
	 */
	private Period period = null;
	/**
	 * Reads sample timestamps in parseStream on a 24-hour clock, interpreted as GMT.
	 */
	private final FastDateFormat simpleDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZoneUtils.GMT, Locale.US, null);
	/**
	 * Formats the period bounds in GMT for the startDate and endDate query parameters.
	 */
	private final FastDateFormat requestFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssz", TimeZoneUtils.GMT, Locale.US, null);
	private Properties properties = null;
	/**
	 * Mutable state reused across all samples of parseStream. It is reset at the start of each
	 * parseStream and after every write, so one instance must not parse two streams at once.
	 */
	private final ShipMeasurement shipMeasurement = new ShipMeasurement();

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
	@Override
	public void setPeriod(final Period period) {
		this.period = period;
	}

	@Override
	public void parse(final URL baseUrl, final String username, final String password,
			final TimeSeriesContentHandler contentHandler) throws Exception {
		// The period bounds are epoch millis and both are rendered in GMT, whatever time zone the
		// handler uses.
		final String startTime = requestFormat.format(period.getStartTime());
		final String endTime = requestFormat.format(period.getEndTime());

		// The timeout is given in seconds, default 100, and turned into milliseconds, so 100 gives
		// 100000 ms for both connect and read. The long literal keeps the multiplication in long.
		long connectionTimoutMs = properties.getInt("connectionTimeOut", 100)*1000l;
		final String latMin = properties.getString("latMin");
		final String latMax = properties.getString("latMax");
		final String lonMin = properties.getString("lonMin");
		final String lonMax = properties.getString("lonMax");
		// Parameter ids are put on the written headers as they are; only the hdop id is checked
		// for null by the writers.
		final String waterDepthParam = properties.getString("waterDepthParameterId");
		final String hdopParam = properties.getString("hdopParameterId");
		final String ukcParam = properties.getString("ukcParameterId");

		final String lattitudeParam = properties.getString("lattitudeParameterId");
		final String longitudeParam = properties.getString("longitudeParameterId");
        // An empty default selects the flat layout. Any non-empty value, such as "2", is appended
        // to the path, giving /area2, and selects the array layout below.
        final String areaNumber = properties.getString("areaNumber", "");
        // Query values are concatenated without URL encoding, so the bounding-box properties must
        // already be URL-safe text. The params list is fixed.
        final URL url = new URL(baseUrl + "/area" + areaNumber + "?"
                                + "latMin=" + latMin + "&"
                                + "latMax=" + latMax + "&"
                                + "lonMin=" + lonMin + "&"
                                + "lonMax=" + lonMax + "&"
                                + "startDate=" + startTime + "&"
                                + "endDate=" + endTime + "&params=[ship,gps,wd]");

        log.info("Connecting to marin server with URL:" + url);
		// The appId property is sent as an AppId request header. getInputStream on the next line
		// performs the request and throws IOException for an HTTP error status.
		HttpURLConnection connection = CovademTimeSeriesParserUtil.getHttpURLConnection(url, connectionTimoutMs, properties.getString("appId"));
        final InputStream inputStream = connection.getInputStream();
        if(!areaNumber.isEmpty()) {
            parseArea2Stream(contentHandler, waterDepthParam, lattitudeParam, longitudeParam,
                    hdopParam, ukcParam, inputStream);
            log.info("finished reading data for area 2 from marin server");
        } else {
            parseStream(contentHandler, waterDepthParam, lattitudeParam, longitudeParam,
                    hdopParam, ukcParam, inputStream);
            log.info("finished reading data from marin server");
        }
	}

	/**
	 * Walks every token. For each field name all seven readers are tried, and each acts only when
	 * the name matches, consuming that field's value token. Values pile up in shipMeasurement
	 * until a shipid field writes the sample and resets it. Within one record, datetime and the
	 * measured fields must therefore come before shipid. A field missing from a record is written
	 * as NaN, and a record with no datetime before its shipid fails with a NullPointerException
	 * when the time is read.
	 */
	public void parseStream(final TimeSeriesContentHandler contentHandler, final String waterDepthParam,
			final String lattitudeParam, final String longitudeParam, final String hdopParam, final String ukcParam,
            final InputStream inputStream) throws IOException, ParseException {
        final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
		// Clears leftovers from an earlier stream so that no value carries over into the first
		// sample.
		CovademTimeSeriesParserUtil.reset(shipMeasurement);
		// read JSON file and extract needed fields
		JsonFactory jfactory = new JsonFactory();
		// Closing the parser also closes the reader and the stream, because Jackson's auto-close
		// of the source is on by default.
		try (JsonParser parser = jfactory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			JsonToken fieldname;
			while ((fieldname = parser.nextToken()) != null) {
				if (fieldname == JsonToken.FIELD_NAME) {
					// Only field names are acted on. The readers advance the parser onto the
					// values themselves, so the outer loop just skips brackets and braces.
					final String token = parser.getCurrentName();
					CovademTimeSeriesParserUtil.parseLongitude(shipMeasurement, parser, token);
					CovademTimeSeriesParserUtil.parseLattitude(shipMeasurement, parser, token);
					CovademTimeSeriesParserUtil.parseWaterDepth(shipMeasurement, parser, token);
					CovademTimeSeriesParserUtil.parseUkc(shipMeasurement, parser, token);
					CovademTimeSeriesParserUtil.parseHdop(shipMeasurement, parser, token);

					// A datetime text that does not match simpleDateFormat throws ParseException
					// and ends the whole parse.
					CovademTimeSeriesParserUtil.parseDateTime(simpleDateFormat, shipMeasurement, parser, token);
					// this if also writes data to timeSeriesContentHandler
					CovademTimeSeriesParserUtil.parseShipIdAndWriteValuesTohandler(timeSeriesHeader, shipMeasurement,
							contentHandler, waterDepthParam, lattitudeParam, longitudeParam, hdopParam, ukcParam,
							parser, token);

				}
			}
		}
	}

    /**
     * Static, and uses none of the instance state. It first collects the waterdepth, details and
     * points arrays into parallel lists, in whatever order the fields appear, and only then joins
     * them by index into one sample each. The lists are linked purely by position, so row i of
     * every array must describe the same sample.
     */
    public static void parseArea2Stream(final TimeSeriesContentHandler contentHandler, final String waterDepthParam,
                                        final String lattitudeParam, final String longitudeParam, final String hdopParam, final String ukcParam,
                                        final InputStream inputStream) throws IOException {
        final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        // read JSON file and extract needed fields
        JsonFactory jfactory = new JsonFactory();
        try (JsonParser parser = jfactory.createParser(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            JsonToken fieldname;
            // area2
            // bbox: skipped
            // details: [[millis, draught, shipId, ...]]
            // points: [[gpslat, gpslon, gpshdop]]
            // waterdepth: [[ukc, waterDepth]]
            ArrayList<Date> details = new ArrayList<Date>();
            ArrayList<Double> hdops = new ArrayList<Double>();
            ArrayList<Double> lons = new ArrayList<Double>();
            ArrayList<Double> lats = new ArrayList<Double>();
            // Ship ids are read as ints here, so a fractional id text or one outside the int range
            // throws NumberFormatException.
            ArrayList<Integer> ids = new ArrayList<Integer>();
            ArrayList<Double> waterDepthList = new ArrayList<Double>();
            ArrayList<Double> ukcList = new ArrayList<Double>();
            while ((fieldname = parser.nextToken()) != null) {
                if (fieldname == JsonToken.FIELD_NAME) {
                    final String token = parser.getCurrentName();

                    // Each reader consumes its own array and leaves the parser just after it, so
                    // the loop continues at the next top-level token.
                    if(TextUtils.equals("waterdepth", token)) {
                        CovademTimeSeriesParserUtil.parseArea2OrTrack2WaterDepth(parser, ukcList, waterDepthList);
                    } else if(TextUtils.equals("bbox", token)) {
                        parseArea2BBox(parser);
                    } else if(TextUtils.equals("details", token)) {
                        parseArea2Details(parser, details, ids);
                    } else if(TextUtils.equals("points", token)) {
                        CovademTimeSeriesParserUtil.parseArea2OrTrack2Points(parser, lats, lons, hdops);
                    }
                }
            }

            // The number of waterdepth rows drives the join. If any other list has fewer entries,
            // get(i) throws IndexOutOfBoundsException, while extra entries are ignored. For
            // example, 3 waterdepth rows and 3 points rows with only 2 details rows fail at i = 2.
            for(int i=0; i< waterDepthList.size(); i++) {

                // Each sample gets a fresh measurement; reset fills it with NaN and null before
                // every field is overwritten from the lists.
                ShipMeasurement shipMeasurement = new ShipMeasurement();
                CovademTimeSeriesParserUtil.reset(shipMeasurement);
                shipMeasurement.ukc = ukcList.get(i);
                shipMeasurement.waterDepth = waterDepthList.get(i);
                // The int id becomes the location id text, so 244 gives "244".
                shipMeasurement.shipId = String.valueOf(ids.get(i));
                shipMeasurement.lat = lats.get(i);
                shipMeasurement.lon = lons.get(i);
				shipMeasurement.hdop = hdops.get(i);
				shipMeasurement.dateTime = details.get(i);

                // The parser is passed along, but the writer in this class reads the ship id from
                // the measurement, not from the stream.
                writeValuesToHandler(timeSeriesHeader, shipMeasurement, contentHandler, waterDepthParam, lattitudeParam, longitudeParam, hdopParam, ukcParam, parser);
            }
        }
    }

	/**
	 * Writes the values of one sample at its dateTime, hdop only with an hdop parameter id. Water
	 * depth goes first because it sets the location id.
	 */
	public static void writeValuesToHandler(final DefaultTimeSeriesHeader timeSeriesHeader,
                                             final ShipMeasurement shipMeasurement,
                                             final TimeSeriesContentHandler contentHandler,
											 final String waterDepthParam, String lattitudeParam, String longitudeParam, String hdopParam, String ukcParam, JsonParser parser) throws IOException {
		writeShipIdAndWriteValuesToHandler(timeSeriesHeader, shipMeasurement,
				contentHandler, waterDepthParam, parser);
		// The cast to float keeps about seven significant digits, so a latitude of 52.123456789 is
		// written as roughly 52.12346.
		CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, lattitudeParam, timeSeriesHeader,
				(float) shipMeasurement.lat);
		CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, longitudeParam, timeSeriesHeader,
				(float) shipMeasurement.lon);
		CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, ukcParam, timeSeriesHeader,
                (float) shipMeasurement.ukc);
		// Only hdop is guarded; the other three values are always written.
		if (hdopParam != null)
			CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, hdopParam, timeSeriesHeader,
					(float) shipMeasurement.hdop);


	}

	/**
	 * Unlike the utility method of the same name, this takes the location id from
	 * shipMeasurement.shipId and leaves the parser untouched. That suits the list-based readers,
	 * which have already read the stream to its end.
	 */
	public static void writeShipIdAndWriteValuesToHandler(final DefaultTimeSeriesHeader timeSeriesHeader,
                                                           final ShipMeasurement shipMeasurement,
                                                           final TimeSeriesContentHandler contentHandler,
                                                           final String waterDepthParam, JsonParser parser) throws IOException {
		timeSeriesHeader.setLocationId(shipMeasurement.shipId);
		CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, waterDepthParam, timeSeriesHeader,
				(float) shipMeasurement.waterDepth);
	}

	/**
	 * Consumes tokens up to and including the first closing bracket or brace. For bbox: [a, b, c,
	 * d] that is the array's END_ARRAY.
	 */
	private static void parseArea2BBox(final JsonParser parser) throws IOException {
        JsonToken fieldname;
        while ((fieldname = parser.nextToken()) != null) {
            if (fieldname.isStructEnd()) {
                break;
            }
        }
    }

    /**
     * Expects details to be an array of rows, and the first nextToken consumes the outer
     * START_ARRAY. In each row it takes index 0 as epoch millis and index 2 as the ship id,
     * skipping index 1. After the id one more token is consumed; for a row [millis, draught,
     * shipId] that is the row's END_ARRAY, so the next END_ARRAY seen closes the outer array and
     * ends the loop.
     */
    private static void parseArea2Details(final JsonParser parser, ArrayList<Date> dateTimes, ArrayList<Integer> shipIds) throws IOException {
        JsonToken fieldname = parser.nextToken();// first array open
        while ((fieldname = parser.nextToken()) != null) {
            if(fieldname.isStructStart()) {
                // fetch milis and add to dateTimes
                parser.nextToken();
                // Long.parseLong accepts only integer text; millis written in decimal or exponent
                // form throw NumberFormatException.
                long millis = Long.parseLong(parser.getText());
                dateTimes.add(new Date(millis));
                // skip draught
                parser.nextToken();
                // fetch ship id and add to ids
                parser.nextToken();
                int id = Integer.parseInt(parser.getText());
                shipIds.add(id);
                parser.nextToken();
            } else if(fieldname.isStructEnd()) {
                break;
            }
        }
    }


}
