/*
 * Reads a text file whose first line describes one series and whose remaining lines hold its
 * values, separated by spaces, at a fixed interval. parse stores the reader, file name and handler
 * in fields, then parseHeader takes the parameter from the file extension, the location and start
 * date from the first two tokens, and interval, count and forecast time from key=value tokens of
 * the same line. Values are then written one per step from the start date. The header object is a
 * field, so the same instance is filled and passed again on every parse call.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;

/**
 * Parser for LUBW time series files.
 */
public class LubwTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	private static final Logger log = Logger.getLogger(LubwTimeSeriesParser.class);

	private static final String NUMBER_OF_ELEMENTS_QUALIFIER = "N";
	private static final String INTERVAL_QUALIFIER = "DT";
	private static final String FORECAST_TIME_QUALIFIER = "VT";
	private LineReader reader = null;
	private String virtualFileName = null;
	private TimeSeriesContentHandler contentHandler = null;
	private FastDateFormat headerDateFormat = null;
	/**
	 * Time of the first value, parsed by parseHeader from the header date in the handler's zone.
	 */
	private long startTime = Long.MIN_VALUE;
	/**
	 * Count announced by the N token; it is only compared with the count actually read.
	 */
	private int numberOfElements = -1;
	private DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();

	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {
		this.reader = reader;
		this.virtualFileName = virtualFileName;
		this.contentHandler = contentHandler;

		headerDateFormat = FastDateFormat.getInstance("dd.MM.yyyy", contentHandler.getDefaultTimeZone(), Locale.US, headerDateFormat);
		// Blank lines are skipped, so they neither end the data nor add values.
		reader.setSkipEmptyLines(true);

		// -9999.00 marks a missing value
		contentHandler.addMissingValue("-9999.00");

		parseHeader();

		// If the handler rejects this series for every time, no value lines are read.
		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
			return;

		long time = startTime;

		int actualNumberOfElements = 0;
		TimeStep step = timeSeriesHeader.getTimeStep();

		String[] line;
		while ((line = reader.readLine(' ')) != null) {
			// Every token is a value, the missing-value marker included; time advances after each
			// token regardless of line breaks.
			for (String value : line) {
				contentHandler.setTime(time);
				contentHandler.setValue('.', value);
				contentHandler.applyCurrentFields();
				actualNumberOfElements++;

				time = step.nextTime(time);
			}
		}

		// A count different from N is only logged, and the values already written stay.
		if (numberOfElements != actualNumberOfElements)
			log.warn("Inconsistent number of datapoints encountered (expected: " + numberOfElements + " actual:" + actualNumberOfElements + ").");
	}


	private void parseHeader() throws Exception {
		// The extension, upper-cased, becomes the parameter id; without one the file cannot be
		// read.
		String ext = TextUtils.trimToNull(FileUtils.getFileExt(virtualFileName));
		if (ext == null)
			throw new Exception("The parameter id cannot be determined because the file does not have a file extension");
		timeSeriesHeader.setParameterId(ext.toUpperCase());


		String[] elem = reader.readLine(' ');
		TextUtils.trimElements(elem);
		if (elem.length < 1 || elem[0].length() == 0)
			throw new Exception("Cannot parse LUBW time series data: the first line of the file does not contain number of expected fields (expected: 9, actual: " + elem.length + ").");
		timeSeriesHeader.setLocationId(elem[0]);

		if (elem.length < 2 || elem[1].length() == 0)
			throw new Exception("Cannot parse LUBW time series data: A date field is missing");
		// A single leading '*' is removed before the date is parsed as dd.MM.yyyy.
		String dateString = elem[1].replaceFirst("^[\\*]", "");
		try {
			startTime = headerDateFormat.parseToMillis(dateString);
		} catch (ParseException e) {
			throw new Exception("Cannot parse LUBW time series data: A date field has an unexpected format:" + dateString + "(expected format: dd.MM.yyyy" + ").");
		}

		// Location and date tokens have no '=' and so stay out of the map; the remaining key=value
		// tokens supply DT, N and VT.
		Map<String, String> map = processQualifiedFields(elem);

		String intervalText = map.get(INTERVAL_QUALIFIER);
		try {
			// DT is rounded to a whole number and multiplied by 60 to give minutes, then by 60,000
			// to give milliseconds, e.g. DT=1 gives 60 min and a step of 3,600,000 ms.
			int interval = MathUtils.round(TextUtils.parseFloat(intervalText)) * 60;
			timeSeriesHeader.setTimeStep(SimpleEquidistantTimeStep.getInstanceFromTimeZone(interval * 60000L, contentHandler.getDefaultTimeZone()));
		} catch (NumberFormatException e) {
			throw new Exception("Cannot parse the data time intervalText from the file header: " + intervalText);
		}

		String length = map.get(NUMBER_OF_ELEMENTS_QUALIFIER);
		try {
			numberOfElements = TextUtils.parseInt(length);
		} catch (Exception e) {
			throw new Exception("Cannot parse the number of elements from the file header: " + length);
		}

		// VT is read as dd.MM.yy-HH:mm in the handler's zone; the check below treats
		// Long.MIN_VALUE as no usable forecast time.
		timeSeriesHeader.setForecastTime(contentHandler.getDefaultTimeZone(), "dd.MM.yy-HH:mm", map.get(FORECAST_TIME_QUALIFIER));
		if (timeSeriesHeader.getForecastTime() == Long.MIN_VALUE)
			throw new Exception("Cannot parse the forecast time from the file header: " + map.get(FORECAST_TIME_QUALIFIER));

		contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
	}

	private static Map<String, String> processQualifiedFields(String[] elem) {
		Map<String, String> res = new HashMap<String, String>();
		for (String fieldString : elem) {
			// Tokens that split into three or more parts are logged and ignored, tokens without
			// '=' are skipped, and a repeated key keeps its last value.
			String[] parts = fieldString.split("[=]");
			if (parts.length >= 3)
				log.warn("field with multiple equals signs detected in header: " + fieldString);
			else if (parts.length == 2)
					res.put(parts[0], parts[1]);
		}
		return res;
	}

};
