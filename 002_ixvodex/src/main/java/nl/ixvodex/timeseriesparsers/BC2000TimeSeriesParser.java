/*
 * Reads a tab-separated file whose name gives the series: "A12_H.txt" gives location A12 and
 * parameter H. Lines starting with '?' are comments. Each data line holds a "yyyy/MM/dd HH:mm"
 * time in the handler's default zone and a '.'-decimal value.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class BC2000TimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

	@Override
	public void parse(LineReader reader, String sourceFileName, TimeSeriesContentHandler handler) throws IOException {

		reader.setCommentLinePrefix('?');

		String[] locAndPar = TextUtils.split(FileUtils.getNameWithoutExt(sourceFileName), '_');

		if (locAndPar.length < 2)
			throw new IOException("File name invalid! Expected location and parameter id seperated by token: _");

		DefaultTimeSeriesHeader tsh = new DefaultTimeSeriesHeader();

		tsh.setLocationId(locAndPar[0]);
		tsh.setParameterId(locAndPar[1]);

		handler.setNewTimeSeriesHeader(tsh);
		// When the handler rejects this series, the data lines are never read.
		if (handler.isCurrentTimeSeriesHeaderForAllTimesRejected())
			return;
		String line[];

		while ((line = reader.readLine('\t')) != null) {
			handler.setTime(handler.getDefaultTimeZone(), "yyyy/MM/dd HH:mm", line[0]);
			handler.setValue('.', line[1]);
			handler.applyCurrentFields();
		}

	}

}
