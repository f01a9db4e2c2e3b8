/*
 * Shared helpers for the ship-measurement parsers, starting with a mutable sample holder. There
 * are field readers that each advance the Jackson parser past one value when the current field
 * name matches, and readers for the row arrays of the area2 and track2 layouts. Writers push one
 * value per parameter to a TimeSeriesContentHandler through a reused header. The field readers and
 * parseShipIdAndWriteValuesTohandler serve the flat layout, where a shipid field closes each
 * record, while the array readers fill parallel lists that callers join by index. The class also
 * builds the HTTP connection with the AppId header.
 */
package nl.ixvodex.timeseriesparsers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Provides utility to read the track2 and area1 or area2 interfaces of marin
 * json
 */
public class CovademTimeSeriesParserUtil {

	/**
	 * This struct holds useful ship measurement properties
	 *
	 */
	public static class ShipMeasurement {
		/**
		 * Fields start at 0.0, but the parsers here pass every instance through reset, so values
		 * not yet seen are NaN rather than zero.
		 */
		protected double lat = 0.0;
		protected double lon = 0.0;
		protected String shipId = null;
		/**
		 * Must be set before any write, because writeFloatValueToHandler reads its time.
		 */
		protected Date dateTime = null;
		protected double waterDepth = 0.0;
		protected double ukc = 0.0;
		protected double hdop = 0.0;
	}

	/**
	 * NaN marks a value absent from the current record. Cast to float it stays NaN, so the handler
	 * receives NaN instead of a stale value from the previous ship.
	 */
	public static void reset(final ShipMeasurement shipMeasurement) {
		shipMeasurement.dateTime = null;
		shipMeasurement.lon = Double.NaN;
		shipMeasurement.lat = Double.NaN;
		shipMeasurement.ukc = Double.NaN;
		shipMeasurement.hdop = Double.NaN;
		shipMeasurement.shipId = null;
		shipMeasurement.waterDepth = Double.NaN;
	}

	/**
	 * The header is changed in place: only its parameter id is set here, so the location id from
	 * the preceding setLocationId stays for every value of the sample. Each call yields one value
	 * at the sample time, applied by applyCurrentFields.
	 */
	public static void writeFloatValueToHandler(final ShipMeasurement shipMeasurement,
			final TimeSeriesContentHandler contentHandler, final String parameterId,
			final DefaultTimeSeriesHeader timeSeriesHeader, final float value) {

		timeSeriesHeader.setParameterId(parameterId);
		contentHandler.setTimeSeriesHeader(timeSeriesHeader);
		contentHandler.setTime(shipMeasurement.dateTime.getTime());
		contentHandler.setValue(value);
		contentHandler.applyCurrentFields();
	}

	/**
	 * Expects the parser on the shipid field name. nextToken moves onto its value, whose text
	 * becomes the location id, so a numeric 244 and a string "244" both give "244". Water depth is
	 * then written under that location.
	 */
	public static void writeShipIdAndWriteValuesToHandler(final DefaultTimeSeriesHeader timeSeriesHeader,
			final ShipMeasurement shipMeasurement, final TimeSeriesContentHandler contentHandler,
			final String waterDepthParam, JsonParser parser) throws IOException {
		parser.nextToken();
		timeSeriesHeader.setLocationId(parser.getText());
		CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler,
				waterDepthParam, timeSeriesHeader, (float) shipMeasurement.waterDepth);
	}

	/**
	 * The double readers share one pattern: act only when the token names their field, then read
	 * the next token's text as a double. Text that is not a number, including JSON null, throws
	 * NumberFormatException.
	 */
	public static void parseUkc(final ShipMeasurement shipMeasurement, JsonParser parser, final String token)
			throws IOException {
		if (TextUtils.equals("underkeelclearance", token)) {
			parser.nextToken();
			shipMeasurement.ukc = Double.parseDouble(parser.getText());
		}
	}

	public static void parseWaterDepth(final ShipMeasurement shipMeasurement, JsonParser parser,
			final String token) throws IOException {
		if (TextUtils.equals("waterdepth", token)) {
			parser.nextToken();
			shipMeasurement.waterDepth = Double.parseDouble(parser.getText());
		}
	}

	public static void parseLattitude(final ShipMeasurement shipMeasurement, JsonParser parser, final String token)
			throws IOException {
		if (TextUtils.equals("gpslat", token)) {
			parser.nextToken();
			shipMeasurement.lat = Double.parseDouble(parser.getText());
		}
	}

	public static void parseLongitude(final ShipMeasurement shipMeasurement, JsonParser parser, final String token)
			throws IOException {
		if (TextUtils.equals("gpslon", token)) {
			parser.nextToken();
			shipMeasurement.lon = Double.parseDouble(parser.getText());
		}
	}

	/**
	 * Parses the datetime text with the given format; text that does not match throws
	 * ParseException.
	 */
	public static void parseDateTime(final SimpleDateFormat simpleDateFormat, final ShipMeasurement shipMeasurement,
			final JsonParser parser, final String token) throws IOException, ParseException {
		if (TextUtils.equals("datetime", token)) {
			parser.nextToken();
			shipMeasurement.dateTime = simpleDateFormat.parse(parser.getText());
		}
	}

	/**
	 * Called for every field name. When the name is shipid, the accumulated sample is written: the
	 * location with water depth first, then lat, lon, ukc, and hdop if its id is set. Every field
	 * of the record must therefore be read before shipid appears.
	 */
	public static void parseShipIdAndWriteValuesTohandler(final DefaultTimeSeriesHeader timeSeriesHeader,
			final ShipMeasurement shipMeasurement, final TimeSeriesContentHandler contentHandler,
			final String waterDepthParam, String lattitudeParam, String longitudeParam, String hdopParam, String ukcParam,
			JsonParser parser, final String token) throws IOException {
		if (TextUtils.equals("shipid", token)) {
			// these writes the values to the timeSeriesContentHandler
			CovademTimeSeriesParserUtil.writeShipIdAndWriteValuesToHandler(timeSeriesHeader, shipMeasurement,
					contentHandler, waterDepthParam, parser);
			CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, lattitudeParam,
					timeSeriesHeader, (float) shipMeasurement.lat);
			CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, longitudeParam,
					timeSeriesHeader, (float) shipMeasurement.lon);
			CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, ukcParam,
					timeSeriesHeader, (float) shipMeasurement.ukc);
			if (hdopParam != null)
				CovademTimeSeriesParserUtil.writeFloatValueToHandler(shipMeasurement, contentHandler, hdopParam,
						timeSeriesHeader, (float) shipMeasurement.hdop);
			// reset the ShipMeasurement fields for the next shipId
			reset(shipMeasurement);
		}
	}

	public static void parseHdop(final ShipMeasurement shipMeasurement, JsonParser parser, final String token)
			throws IOException {
		if (TextUtils.equals("gpshdop", token)) {
			parser.nextToken();
			shipMeasurement.hdop = Double.parseDouble(parser.getText());
		}
	}

	/**
	 * The long timeout is cast to int for both the connect and read timeouts. No request is sent
	 * until the caller reads the stream.
	 */
	public static HttpURLConnection getHttpURLConnection(final URL url, long connectionTimoutMs, final String appId)
			throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout((int) connectionTimoutMs);
		urlConnection.setReadTimeout((int) connectionTimoutMs);
		urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("AppId", appId);
		return urlConnection;
	}

    /**
     * Unlike the method of the same name in CovademTimeSeriesParser, this takes the location id
     * from the parser's next token, not from shipMeasurement.shipId. The parser must therefore sit
     * on a field whose next value is the ship id.
     */
    public static void writeValuesToHandler(final DefaultTimeSeriesHeader timeSeriesHeader,
                                            final ShipMeasurement shipMeasurement,
                                            final TimeSeriesContentHandler contentHandler,
                                            final String waterDepthParam, String lattitudeParam, String longitudeParam, String hdopParam, String ukcParam, JsonParser parser) throws IOException {
        writeShipIdAndWriteValuesToHandler(timeSeriesHeader, shipMeasurement,
                contentHandler, waterDepthParam, parser);
        writeFloatValueToHandler(shipMeasurement, contentHandler, lattitudeParam, timeSeriesHeader,
                (float) shipMeasurement.lat);
        writeFloatValueToHandler(shipMeasurement, contentHandler, longitudeParam, timeSeriesHeader,
                (float) shipMeasurement.lon);
        writeFloatValueToHandler(shipMeasurement, contentHandler, ukcParam, timeSeriesHeader,
                (float) shipMeasurement.ukc);
        if (hdopParam != null)
            writeFloatValueToHandler(shipMeasurement, contentHandler, hdopParam, timeSeriesHeader,
                    (float) shipMeasurement.hdop);


    }

    /**
     * Reads an array of [lat, lon, hdop] rows. The first nextToken takes the outer START_ARRAY,
     * and each row's three values are read in order. A fourth nextToken consumes the row's
     * END_ARRAY, so the next END_ARRAY closes the outer array and stops the loop. For points
     * [[52.1, 4.3, 0.9]], one entry goes to each list.
     */
    public static void parseArea2OrTrack2Points(JsonParser parser, ArrayList<Double> lats, ArrayList<Double> lons, ArrayList<Double> hdops) throws IOException {
        JsonToken fieldname;
        fieldname = parser.nextToken(); // first array open
        while ((fieldname = parser.nextToken()) != null) {
            if(fieldname.isStructStart()) {
                // fetch and add latitude to list
                parser.nextToken();
                double lat = Double.parseDouble(parser.getText());
                lats.add(lat);
                // fetch longitude and add to list
                parser.nextToken();
                double lon = Double.parseDouble(parser.getText());
                lons.add(lon);
                // fetch hdop and add to list
                parser.nextToken();
                double hdop = Double.parseDouble(parser.getText());
                hdops.add(hdop);
                parser.nextToken();
            } else if(fieldname.isStructEnd()) {
                break;
            }
        }
    }

    /**
     * Uses the same row scheme as the points reader with two values per row, [ukc, waterDepth].
     * For example, [[1.2, 8.5]] adds 1.2 to ukcList and 8.5 to waterDepthList.
     */
    public static void parseArea2OrTrack2WaterDepth(JsonParser parser, ArrayList<Double> ukcList, ArrayList<Double> waterDepthList) throws IOException {
        JsonToken fieldname;
        fieldname = parser.nextToken(); // first array open
        while ((fieldname = parser.nextToken()) != null) {
            if(fieldname.isStructStart()) {
                // fetch ukc
                parser.nextToken();
                double ukc = Double.parseDouble(parser.getText());
                ukcList.add(ukc);
                // fetch waterDepth and add to list
                parser.nextToken();
                double waterDepth = Double.parseDouble(parser.getText());
                waterDepthList.add(waterDepth);
                parser.nextToken();
            } else if(fieldname.isStructEnd()) {
                break;
            }
        }
    }
}
