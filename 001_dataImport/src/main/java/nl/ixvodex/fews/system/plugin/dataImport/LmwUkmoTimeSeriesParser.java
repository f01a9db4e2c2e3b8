/*
 * Pulls an embedded XML document out of a larger text and hands it to EaTimeSeriesParser with the
 * same file name and content handler.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.StringReader;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class LmwUkmoTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler contentHandler) throws Exception {

		final String text = IOUtils.readText(reader);
		
		final String beginString = "<?xml version=\"1.0\"?>";
		// Everything before the XML declaration and after the last closing root tag is dropped;
		// the declaration must occur, otherwise begin is -1 and substring throws.
		final int begin = text.indexOf(beginString);
		final String endString = "</EATimeSeriesDataExchangeFormat>";
		final int end = text.lastIndexOf(endString);
		final String xml = text.substring(begin, end + endString.length());
		
		try (LineReader xmlReader = new LineReader(new StringReader(xml), virtualFileName)) {
		    final EaTimeSeriesParser eatsp = new EaTimeSeriesParser();
		    eatsp.parse(xmlReader, virtualFileName, contentHandler);
		}
	}
}
