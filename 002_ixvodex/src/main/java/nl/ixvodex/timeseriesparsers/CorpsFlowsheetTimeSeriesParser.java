/*
 * Reads a space-separated text file: a skipped first line, a Start_Date line, then a line whose
 * first token is the number of forecast days N. After that, a one-token line sets the location for
 * the rows below it, and any other line is a parameter id followed by exactly N values, one per
 * day. The start date is each series' forecast time, and a row's first value falls one day after
 * it.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeSpan;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeStepUtils;

/**
 * Parses file with multiple daily time series in CORPS Flow file format.
 *
 */
public class CorpsFlowsheetTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	public static final int DAY_MILLISECONDS = 24 * 60 * 60 * 1000;

	private TimeSeriesContentHandler contentHandler = null;

	private static final char COLUMN_SEPARATOR_CHAR = ' ';

	/**
	 * Number of forecast days, read from the header
	 */

	private long numberOfDayForecast = 0;

	/**
	 * Tokens of the last line read, shared by parseHeader and parse.
	 */
	private String[] buffer = null;
	private long startDate = 0;
	private String currentLocation = null;
	private TimeStep equidistantTimeStep = null;

	private static final char decimalSeparator = '.';

	@Override
	public void parse(LineReader lineReader, String name, TimeSeriesContentHandler contentHandler) throws IOException
	{
		this.contentHandler = contentHandler;
		final char columnSeparator = COLUMN_SEPARATOR_CHAR;

		parseHeader(lineReader);
		while(true)
		{
			buffer = lineReader.readLine(columnSeparator);
			if(buffer == null) break; // EOF
			//A line with a single word names the location of the following rows
			if(buffer.length == 1)
			{
				//SetLocation
				currentLocation = buffer[0];
			}
			else
			{
				// Every line with more than one token is a value row; a wrong column count throws.
				parseValues(lineReader, decimalSeparator, buffer);
			}
		}
	}

	private void parseHeader(LineReader lineReader) throws IOException
	{
		//First line is skipped
		lineReader.skipLines(1);

		//Start date line
		buffer = lineReader.readLine(COLUMN_SEPARATOR_CHAR);
		// The line must have exactly two tokens, the first being the literal "Start_Date:".
		if(buffer == null || buffer.length != 2 || !TextUtils.equals("Start_Date:", buffer[0]))
		{
			throw new IOException("Start_Date hasn't been specified correctly. Should be specified as follows: Start_Date: yyyy-mm-dd.\n" + lineReader.getFileAndLineNumber());
		}

		FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HHmm", contentHandler.getDefaultTimeZone(), Locale.US, null);

		try
		{
			// Appending " 0000" fits the "yyyy-MM-dd HHmm" pattern and gives midnight in the
			// handler's default time zone.
			startDate = dateFormat.parseToMillis(buffer[1] + " 0000");
		}
		catch(ParseException e)
		{
			throw new IOException("Start_Date hasn't been formatted correctly. Should be specified as follows: Start_Date: yyyy-mm-dd.\n" + lineReader.getFileAndLineNumber());
		}
		// Daily steps in the same zone as the start date.
		equidistantTimeStep = TimeStepUtils.createEquidistant(TimeSpan.DAY, contentHandler.getDefaultTimeZone());

		buffer = lineReader.readLine(COLUMN_SEPARATOR_CHAR);
		// N is the first token of the third line; Long.parseLong throws NumberFormatException on
		// non-numeric text.
		numberOfDayForecast = Long.parseLong(buffer[0]);
	}

	private void parseValues(LineReader lineReader, char decimalSeparator, String[] buffer) throws IOException
	{
		// Example: with N = 3, the row "Q 1.0 2.0 3.0" has 4 columns and passes.
		if(buffer.length != numberOfDayForecast + 1)
		{
			throw new IOException("Value rows should contain " + (numberOfDayForecast + 1) + " columns.\n" + lineReader.getFileAndLineNumber() + " " + buffer.length);
		}

		String parameterId = buffer[0];
		// A new header per row carries the forecast time, current location and parameter id.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setForecastTime(startDate);
		header.setLocationId(currentLocation);
		header.setParameterId(parameterId);
		contentHandler.setTimeSeriesHeader(header);

		long currentDate = startDate;
		for(int i = 0; i < numberOfDayForecast; i++)
		{
			// The time advances before the first value, so with start date D the values land on D
			// + 1 day through D + N days.
			currentDate = equidistantTimeStep.nextTime(currentDate);
			contentHandler.setTime(currentDate);
			contentHandler.setValue(decimalSeparator, buffer[i + 1]);
			contentHandler.applyCurrentFields();
		}
	}
}
