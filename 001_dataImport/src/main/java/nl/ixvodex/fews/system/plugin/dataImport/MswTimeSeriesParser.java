/*
 * Reads a semicolon-separated text file with a six-line header and one value per line into one
 * time series. parse registers "-999" as the missing value and '#' as the comment prefix.
 * parseHeader then takes the location and parameter from the header, and parseData adds the unit
 * from the first data line and passes each line to parseDataLine. The same header object goes to
 * the handler twice, first without the unit and then with it. Parsing stops after either step if
 * the handler rejects the header for all times.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

/**
 * Parser for the MSW text file format.
 */
public class MswTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	private static final Logger log = Logger.getLogger(MswTimeSeriesParser.class);

	private LineReader reader = null;

	private String virtualFileName = null;

	private TimeSeriesContentHandler contentHandler = null;

	/**
	 * Comes from column 3 of the first data line; later lines with a different unit only cause a
	 * warning.
	 */
	private String fileUnit = null;

	private DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

	/**
	 * Parses a MSW text file.
	 *
	 * @param reader         Contains the content of the file to be parsed
	 * @param virtualFileName     name of the MSW file.
	 * @param contentHandler Every value in the MSW file that needs to be imported.
	 */
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws
			Exception {
		this.contentHandler = contentHandler;
		this.virtualFileName = virtualFileName;
		contentHandler.addMissingValue("-999");

		this.reader = reader;
		this.reader.setCommentLinePrefix('#');

		parseHeader();
		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
			return;
		}

		parseData();
	}

	private void parseHeader() throws Exception {
		String[] headerLines = IOUtils.readLines(reader, 6);
		if (headerLines.length < 6) {
			throw new Exception("Header has unknown format.");
		}

		header.setLocationId(TextUtils.rightFrom(headerLines[1], '='));
		header.setParameterId(TextUtils.rightFrom(headerLines[2], '='));
		contentHandler.setTimeSeriesHeader(header);
	}

	private void parseData() throws Exception {
		// The first data line supplies the unit and is then imported like every other line.
		String[] firstLine = reader.readLine(';');
		if (firstLine == null)
			throw new Exception("File contains no lines with data");

		if (firstLine.length < 4)
			throw new Exception("File contains no unit specification");

		TextUtils.trimElements(firstLine);
		fileUnit = firstLine[3];
		header.setUnit(fileUnit);

		contentHandler.setNewTimeSeriesHeader(header);
		if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
			return;
		}

		parseDataLine(firstLine);

		String[] line;
		while ((line = reader.readLine(';')) != null) {
			TextUtils.trimElements(line);
			parseDataLine(line);
		}
	}

	private void parseDataLine(String[] line) throws IOException {
		// Date|;|Time|;|Seconds since 01-01-1970 00:00:00|;|Unit code|;|Reliability|;|Value|;

		if (line.length != 6) {
			// Lines with other than exactly six columns are skipped with a warning rather than an
			// error.
			log.warn("Import.Warn: Line contains less than 6 columns at line " + reader.getLineNumber());
			return;
		}

		// Combines the date and time columns in the handler's default time zone; when that time is
		// rejected, the flag and value are skipped.
		contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyy/MM/dd", line[0], "HH:mm", line[1]);
		if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
			return;

		if (!line[3].equals(fileUnit))
			log.warn("Import.Warn: Line contains an unexpected unit at line " + reader.getLineNumber() + ",   " +
					 fileUnit + " will be used.");

		contentHandler.setFlag(line[4]);
		// Column 4 is the flag and column 5 the value, read with '.' as the decimal separator.
		contentHandler.setValue('.', line[5]);
		contentHandler.applyCurrentFields();
	}
}
