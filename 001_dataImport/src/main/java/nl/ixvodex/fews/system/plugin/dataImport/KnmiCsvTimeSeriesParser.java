/*
 * Reads comma-separated KNMI lines, skipping lines that start with '#'. Each line holds location,
 * date and value, or location, date, time and value, and becomes one value for that location. A
 * single header object is reused, with its location ID replaced on every line.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class KnmiCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler>
{
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception
	{
		reader.setCommentLinePrefix('#');
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		// readLine fills this buffer and returns the number of fields, or -1 at end of input.
		String[] buffer = new String[4];
		int count;
		while((count=reader.readLine(',', buffer))!=-1)
		{
			header.setLocationId(buffer[0]);
			contentHandler.setTimeSeriesHeader(header);
			// 3 columns: location, date, value; 4 columns: location, date, time, value
			if(count==3)
			{
				contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd", buffer[1]);
				// The value uses '.' as its decimal separator.
				contentHandler.setValue('.',buffer[2]);
			}
			else if(count==4)
			{
				// Time is left-padded to four digits, so "930" becomes "0930" and parses as 09:30
				// with HHmm.
				contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd", buffer[1],"HHmm", TextUtils.padLeft(buffer[2].trim(),4,'0'));
				contentHandler.setValue('.',buffer[3]);
			}
			contentHandler.applyCurrentFields();
		}
	}
}
