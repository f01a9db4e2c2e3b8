/*
 * Reads a comma-separated daily table whose first line names the columns, and emits every row's
 * values for one location taken from the file name.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TvaDailyWaterViewCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	@Override
	public void parse(LineReader reader, String resourceName, TimeSeriesContentHandler contentHandler) throws Exception {
		String[] parameters = reader.readLine(',');
		
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		// The location is the file name after its last dot, so "daily.ABC" gives "ABC"; a name
		// without a dot is used whole.
		header.setLocationId(determineLocationId(reader.getVirtualFileName()));
		
		String[] line = new String[parameters.length];
		while (reader.readLine(',', '"', line) != -1) {
			contentHandler.setTime(contentHandler.getDefaultTimeZone(), "MM-dd-yyyy H:mm:ss",
					line[0] + ' ' + line[1]);

			// Columns 2 to 40 and 43 onward are emitted; columns 0 and 1 form the time, and
			// columns 41 and 42 are not read.
			for (int i = 2; i < 41; i++) {
				header.setParameterId(parameters[i]);
				contentHandler.setValue('.', line[i]);
				contentHandler.setTimeSeriesHeader(header);
				contentHandler.applyCurrentFields();
			}
			
			for (int i = 43; i < parameters.length; i++) {
				header.setParameterId(parameters[i]);
				
				contentHandler.setValue('.', line[i]);
				contentHandler.setTimeSeriesHeader(header);
				contentHandler.applyCurrentFields();
			}
		}
	}
	
	private static String determineLocationId(String virtualFileName) {
		String name = new File(virtualFileName).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
