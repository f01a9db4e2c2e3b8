/*
 * Parses a three-column text file of date, time and value into a single time series, whose
 * location and parameter ids are both the file name. The header is set first, and if the handler
 * rejects it for all times nothing is read. Otherwise the column separator is guessed from the
 * first non-empty line, and every line then yields one value.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class ObserviewTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private LineReader reader = null;
	private String virtualFileName = null;
	private TimeSeriesContentHandler contentHandler = null;

	/**
	 * Zero until detectColumnSeparatorChar runs.
	 */
	private char columnSeparatorChar = 0;

	@Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws IOException
	{
		this.reader = reader;
		this.virtualFileName = virtualFileName;
		this.contentHandler = contentHandler;

		parseHeaderFromFileName();

		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
			return;

		detectColumnSeparatorChar();

		// One array is reused for every line read.
		final String[] columns = new String[3];
		while (reader.readLine(columnSeparatorChar, columns) != -1)
		{
			// set time
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd-MM-yyyy", columns[0], "HH:mm:ss", columns[1]);

			// set value
			// often decimal separator = column separator => cannot check if default decimal separator occurs before the first
			final String columnValue = columns[2];
			// A comma is the decimal separator only in files split on some other character: "12,5"
			// in a semicolon file gives 12.5. In a comma-separated file '.' is used.
			char decimalSeparatorChar = columnSeparatorChar != ',' && columnValue.indexOf(',') != - 1 ? ',' : '.';
			contentHandler.setValue(decimalSeparatorChar, columnValue);

			// apply fields
			contentHandler.applyCurrentFields();
		}
	}

	private void parseHeaderFromFileName()
	{
		// Only the last path element is used, so directory names are dropped.
		String headerString = new File(virtualFileName).getName();

		DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
		timeSeriesHeader.setLocationId(headerString);
		timeSeriesHeader.setParameterId(headerString);
		timeSeriesHeader.setUnit("-");

		contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
	}

	private void detectColumnSeparatorChar() throws IOException
	{
		reader.setSkipEmptyLines(true);
		// Mark and reset let the first line be inspected and then read again by the main loop; 100
		// is the read-ahead limit.
		reader.mark(100);
		final String line = reader.readLine();
		reader.reset();
		// A semicolon anywhere in the first line selects ';', otherwise ',' is used, including for
		// an empty file.
		this.columnSeparatorChar = line != null && line.contains(";") ? ';' : ',';
	}
}
