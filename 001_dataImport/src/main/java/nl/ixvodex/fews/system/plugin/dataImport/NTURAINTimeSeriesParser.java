package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Parser for the NTURAIN text file format.
 */
public class NTURAINTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	private static final Logger log = Logger.getLogger(NTURAINTimeSeriesParser.class);

    private String virtualFileName = null;

	private TimeSeriesContentHandler contentHandler = null;

	/**
	 * Parses a NTURAIN text file.
	 *
	 * @param reader            Contains the content of the file to be parsed
	 * @param virtualFileName        name of the NTURAIN file, required to extract external location and parameter id.
	 * @param contentHandler    Every value in the NTURAIN file that needs to be imported.
	 */
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.virtualFileName = virtualFileName;
		this.contentHandler = contentHandler;
		reader.setCommentLinePrefix('#');

		// File names are build as follows: locationId_Rain_2004-10-12_123456.csv

		parseParameterLocationIdFromFileName();

		// The header was already sent from the file name; stop if all its times are rejected.
		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
			return;

		// The buffer takes the first three comma-separated fields, with '"' as the quote. Column 0
		// is the time and column 2 the value; column 1 is not used.
		String[] buffer = new String[3];
		while (reader.readLine(',','"',buffer) != -1) {
			// Every row is applied, without a per-time rejection check.
			contentHandler.setTime(contentHandler.getDefaultTimeZone(),"yyyy-MM-dd HH:mm:ss",buffer[0]);
			contentHandler.setValue('.',buffer[2]);
			contentHandler.applyCurrentFields();
		}
	}

	/**
	 * The location is the part before the first '_'; for example
	 * "locationId_Rain_2004-10-12_123456" gives "locationId". A name with fewer than two parts
	 * throws.
	 */
	private void parseParameterLocationIdFromFileName() throws IOException {
        String fileName = FileUtils.getNameWithoutExt(virtualFileName);
		String[] fileNameParts = TextUtils.split(fileName, '_');
		if (fileNameParts.length < 2)
			throw new IOException("File with name cannot be parsed to find location Id");

		DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
		timeSeriesHeader.setLocationId(fileNameParts[0]);
		// The parameter is always Rain; any other second part only produces a warning.
		if (!fileNameParts[1].equals("Rain"))
			log.warn("File <" + fileName + "> contains data for external parameter <" + fileNameParts[1]+"> Forcing to Rain");
		timeSeriesHeader.setParameterId("Rain");
		if (log.isDebugEnabled())
			log.debug("File <" + fileName + "> contains data for external locationdId <" + fileNameParts[0] + "> and parameter <"+ fileNameParts[1] + '>');
		contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);
	}
}
