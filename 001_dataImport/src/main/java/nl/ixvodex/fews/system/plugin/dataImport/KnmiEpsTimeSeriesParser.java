/*
 * Reads a KNMI ensemble forecast file. The location ID is taken from the first line, up to its
 * first space. Then, for each parameter block, a line with the parameter ID and forecast time is
 * followed by 52 value lines: deterministic, control and 50 ensemble members. Each value line
 * becomes its own series, with values placed at 6-hour steps after the forecast time, and 9999 and
 * 99999 are marked as missing.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class KnmiEpsTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	private TimeSeriesContentHandler contentHandler = null;
	private LineReader reader = null;
	/**
	 * Set for each block before its value lines are read; parseValues uses it to time each value.
	 */
	private long forecastTime = Long.MIN_VALUE;
	/**
	 * Holds the fields of a single line; each read overwrites it.
	 */
	private String[] buffer = new String[1000];

	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception
	{
		this.reader = reader;
		this.contentHandler = contentHandler;
		this.contentHandler.addMissingValue(9999.0F);
		this.contentHandler.addMissingValue(99999.0F);
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setCurrentReader(reader);

		header.setLocationId(TextUtils.leftFrom(reader.readLine(),' '));
		// Block header lines are split on spaces, with '"' as the quote character.
		while(reader.readLine(' ', '\"', buffer) !=-1)
		{
			String parameterId = buffer[0];
			header.setForecastTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHH", buffer[1]);
			forecastTime  = header.getForecastTime();

			// Deterministic and control both use member index -1 and differ only by their
			// parameter ID suffix.
			header.setEnsembleMemberIndex(-1);
			header.setParameterId(parameterId + "_deterministic");
			contentHandler.setNewTimeSeriesHeader(header);
			parseValues();
			header.setParameterId(parameterId + "_control");
			contentHandler.setNewTimeSeriesHeader(header);
			parseValues();

			// followed by one line per ensemble member, 50 in total
			for(int i=0;i<50;i++)
			{
				header.setParameterId(parameterId+"_ensemble");
				header.setEnsembleMemberIndex(i);
				contentHandler.setNewTimeSeriesHeader(header);
				parseValues();
			}
		}
	}

	private void parseValues() throws Exception
	{
		// The number of values read from the line decides how many time steps the series gets.
		int size=reader.readLine(' ',buffer);
		for(int i=0;i<size;i++)
		{
			// values are at 6 hour steps after the forecast time
			contentHandler.setTime((forecastTime + (i+1)*6L*3600L*1000L));
			contentHandler.setValue('.',buffer[i]);
			contentHandler.applyCurrentFields();
		}
	}
}
