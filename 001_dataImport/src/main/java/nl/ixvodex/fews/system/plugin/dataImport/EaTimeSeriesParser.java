package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.fews.system.plugin.common.EaTimeSeriesHeader;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parser for the EA time series data exchange format (XML): each SetofValues of a Station is a series of that
 * station (location) and parameter. The document is read with DeprecatedEaTimeSeriesReader, without unit or flag
 * conversions; times are in the default time zone of the content handler, the flag is flag1 of a value.
 */
public class EaTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
		// The text is handed on as UTF-8, the encoding of a document without an encoding declaration.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(IOUtils.readText(reader).getBytes(StandardCharsets.UTF_8));
		DeprecatedEaTimeSeriesReader eaReader = new DeprecatedEaTimeSeriesReader(inputStream, null, null, null);
		TimeSeriesArrays arrays;
		try {
			eaReader.setTimeZone(contentHandler.getDefaultTimeZone());
			arrays = eaReader.read();
		} finally {
			eaReader.close();
		}

		for (int i = 0, n = arrays.size(); i < n; i++) {
			TimeSeriesArray array = arrays.get(i);
			EaTimeSeriesHeader eaHeader = (EaTimeSeriesHeader) array.getHeader();
			DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(eaHeader.getLocationId(), eaHeader.getParameterId());
			header.setLocationName(eaHeader.getLocationName());
			if (eaHeader.getQualifierId(0) != null) header.setQualifierIds(eaHeader.getQualifierId(0));
			header.setUnit(eaHeader.getUnit());
			header.setTimeStep(eaHeader.getTimeStep());
			contentHandler.setNewTimeSeriesHeader(header);
			if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) continue;
			for (int j = 0, m = array.size(); j < m; j++) {
				contentHandler.setTime(array.getTime(j));
				if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) continue;
				contentHandler.setValue(array.getValue(j));
				contentHandler.setFlag(array.getFlag(j));
				contentHandler.applyCurrentFields();
			}
		}
	}
}
