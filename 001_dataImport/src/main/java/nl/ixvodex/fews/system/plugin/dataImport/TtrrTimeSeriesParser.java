/*
 * Reads fixed-width text lines holding a date, a location, rainfall and temperature, and emits at
 * most one value per line to the content handler. Rainfall is preferred, and temperature is used
 * only when the rain field is missing. Lines starting with "?" are skipped by the reader as
 * comments. Each value gets a fresh header built from the line's location and the chosen
 * parameter. Dates are parsed in the handler's default time zone, and lines with a bad date or no
 * usable value are dropped.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FixedWidthReader;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

public class TtrrTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

	private static final Logger log = Logger.getLogger(TtrrTimeSeriesParser.class);

	public static final String readerType = "TTRR";

	public static final String RAINID = "rainfall";
	public static final String TEMPID = "temperature";

	/**
	 * Widths in characters; their order matches the column index constants below.
	 */
	private int[] columnWidths = new int[]{10, 6, 10, 10};

	private final int DATECOLUMN = 0;
	private final int LOCATIONCOLUMN = 1;
	private final int RAINCOLUMN = 2;
	private final int TEMPCOLUMN = 3;

	private String commentLinePrefix = "?";
	private float externMissingValue = -999;      //Treat this value or lower as missing
	private float externMissingRainValue = -1;      //Rain above -999: -1 --> 0, above -1 --> value, otherwise missing
	private float missingValue = Float.NaN;

	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");

	private FixedWidthReader reader = null;

	private TimeSeriesContentHandler contentHandler;

	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws IOException {

		this.contentHandler = contentHandler;
		// The zone must be set before readFile parses any date.
		dateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());
		this.reader = new FixedWidthReader(reader);
		this.reader.setCommentLinePrefix(commentLinePrefix);

		readFile();
	}

	private void readFile() throws IOException {
		long time;
		String[] items;
		// A null return marks the end of input.
		while ((items = reader.readLineTrimElements(columnWidths)) != null) {
			try {
				time = dateFormat.parse(items[DATECOLUMN]).getTime();
			} catch (ParseException e) {
				log.warn("File contains invalid date at line: " + reader.getLineNumber());
				continue;
			}
			final String locationId = items[LOCATIONCOLUMN];
			String parameterId;
			final float rainValue = parseValue(items[RAINCOLUMN]);
			final float tempValue = parseValue(items[TEMPCOLUMN]);
			final float value;

			// Worked cases: rain "2.5" gives rainfall 2.5, and rain "-1" gives rainfall 0. Rain
			// "-5" lies between the two thresholds and drops the whole line, even when temperature
			// is valid. Blank rain (NaN), unparseable rain (negative infinity) or -999 fail the
			// first test, so the line falls through to temperature.
			if (rainValue > externMissingValue) {
				parameterId = RAINID;
				if (rainValue > externMissingRainValue)
					value = rainValue;
				else if (rainValue == externMissingRainValue)
					value = 0;
				else
					continue;
			} else if (tempValue > externMissingValue) {
				value = tempValue;
				parameterId = TEMPID;
			} else {
				continue;
			}

			// A blank location field ends up here, since parameterId is one of the two constants.
			if (locationId.length() > 0 && parameterId.length() > 0)
				addValue(locationId, parameterId, time, value);
			else
				log.warn("File contains invalid record at line: " + reader.getLineNumber());
		}
	}

	/**
	 * Builds a new header for every value, so lines for different locations and parameters can be
	 * interleaved freely.
	 */
	private void addValue(final String locationId, final String parameterId, final long time, final float value) throws IOException {
		final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
		timeSeriesHeader.setLocationId(locationId);
		timeSeriesHeader.setParameterId(parameterId);
		contentHandler.setTimeSeriesHeader(timeSeriesHeader);
		contentHandler.setTime(time);
		contentHandler.setValue(value);
		contentHandler.applyCurrentFields();
	}

	/**
	 * Null or blank text gives NaN, and unparseable text gives negative infinity. Neither exceeds
	 * externMissingValue, so readFile treats both as missing.
	 */
	private float parseValue(String valueText) {
		float value = missingValue;
		if (valueText != null && valueText.length() > 0)
			try {
				value = TextUtils.parseFloat(valueText);
			} catch (NumberFormatException e) {
				value = Float.NEGATIVE_INFINITY;
			}
		return value;
	}

}
