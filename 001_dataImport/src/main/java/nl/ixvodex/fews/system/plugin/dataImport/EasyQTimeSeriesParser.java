/*
 * Imports time series described by a header file (the file filter accepts the "hdr" extension)
 * whose sections point to a companion ".sen" and ".dat" data file. parse finds the "Data file
 * format" line and calls parseHeaders for each section line ending in ".sen]" or ".dat]".
 * parseHeaders counts the columns in the data file, reads fixed-width header rows from the shared
 * reader into a HeaderInfo, and createHeaders registers one numbered alias per parameter. The
 * headerIndex field numbers aliases across all sections, so each HeaderInfo stores its starting
 * offset. parseData rereads each data file only after every alias exists.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class EasyQTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, VirtualInputDirConsumer, FileFilter {
	private final static Logger log = Logger.getLogger(EasyQTimeSeriesParser.class);
	/**
	 * Passed to setValue for every data value, so values must use a point as the decimal mark.
	 */
	private final static char DECIMAL_SEPARATOR = '.';

	/**
	 * parseData opens data files through this, while parseHeaders opens the same files directly by
	 * path to count columns.
	 */
	private VirtualInputDir virtualInputDir = VirtualInputDir.NONE;
	/**
	 * Reader over the header file given to parse; parseHeaders keeps reading header rows from it,
	 * so sections are consumed in file order.
	 */
	private LineReader reader = null;
	private TimeSeriesContentHandler timeSeriesContentHandler = null;

	/**
	 * Next free alias index for the current parse; parse resets it to 0 and createHeaders
	 * increments it once per alias created.
	 */
	private int headerIndex=0;

	/**
	 * Per data file: positions of the six timestamp columns, the ordered parameter names with
	 * their units, and the map from data column to local header position.
	 */
	private static class HeaderInfo {
		private int monthIndex = -1;
		private int dayIndex = -1;
		private int yearIndex = -1;
		private int hourIndex = -1;
		private int minuteIndex = -1;
		private int secondIndex = -1;
		private ArrayList<String> headerNameList = new ArrayList<String>();
		private ArrayList<String> blockSectionHeaderNameList = new ArrayList<String>();
		private Map<String, String> headerNameUnitMap = new HashMap<String, String>();
		/**
		 * Zero-based data column to position in headerNameList; parseData skips any column without
		 * an entry.
		 */
		private Map<Integer, Integer> columnIndexHeaderIndexMap = new HashMap<Integer, Integer>();

		/**
		 * Highest column among ordinary parameter rows, or -1 if there are none; block-template
		 * columns are placed directly after it.
		 */
		private int lastColumnIndex=-1;
		private final String filename;
		private final String locationId;
		private final int columnCount;
		/**
		 * Value of the outer headerIndex when this block was created; adding it to a local
		 * position gives the global alias index.
		 */
		private final int headerOffset;

		public HeaderInfo(String filename, String locationId, int columnCount, int headerOffset) {
			this.filename = filename;
			this.locationId = locationId;
			this.columnCount = columnCount;
			this.headerOffset = headerOffset;

		}

		public String getFilename() {
			return filename;
		}

		public String getLocationId() {
			return locationId;
		}

		public int getColumnCount() {
			return columnCount;
		}

		public String[] getBlockSectionHeaderNameArray() {
			return StringUtils.toStringArray(blockSectionHeaderNameList);
		}

		public void addBlockSectionHeaderName(String headerName) {
			if(log.isDebugEnabled()) {
				log.debug("Adding block headername " + headerName);
			}
			this.blockSectionHeaderNameList.add(headerName);
		}

		public Integer getHeaderIndexForColumnIndex(int columnIndex) {
			return this.columnIndexHeaderIndexMap.get(columnIndex);
		}

		public String getUnit(String headerName) {
			return this.headerNameUnitMap.get(headerName);
		}

		public String[] getHeaderNames() {
			return StringUtils.toStringArray(headerNameList);
		}

		/**
		 * Joins tokens without zero padding, e.g. year "2010", month "3", day "7", hour "12",
		 * minute "0", second "0" give "2010-3-7 12:0:0". Needs validateHeaders to have passed,
		 * because an index of -1 would make the array access throw.
		 */
		public String createDateTimeString(String[] values) {
			String month = values[monthIndex];
			String day = values[dayIndex];
			String year = values[yearIndex];
			String hour = values[hourIndex];
			String minute = values[minuteIndex];
			String second = values[secondIndex];
			return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
		}

		/**
		 * Returns true only for one of the six timestamp names with a non-negative column, so
		 * those columns never become parameters; a repeated name overwrites the earlier index.
		 */
		private boolean processTimeStampHeaderColumn(int headerMapIndex, String headerName) {
			if (headerMapIndex < 0) {
				return false;
			} else if ("Year".equals(headerName)) {
				yearIndex = headerMapIndex;
			} else if ("Month".equals(headerName)) {
				monthIndex = headerMapIndex;
			} else if ("Day".equals(headerName)) {
				dayIndex = headerMapIndex;
			} else if ("Hour".equals(headerName)) {
				hourIndex = headerMapIndex;
			} else if ("Minute".equals(headerName)) {
				minuteIndex = headerMapIndex;
			} else if ("Second".equals(headerName)) {
				secondIndex = headerMapIndex;
			} else {
				return false;
			}
			return true;
		}

		/**
		 * Rows with an unparsable column number (-1) or no name are dropped silently.
		 */
		private void processHeaderRow(int columnIndex, String headerName, String unit) {
			if (!processTimeStampHeaderColumn(columnIndex, headerName)) {
				if (headerName != null && columnIndex >= 0) {
					int headerIndex = headerNameList.size();
					headerNameUnitMap.put(headerName, unit);
					headerNameList.add(headerName);
					columnIndexHeaderIndexMap.put(columnIndex, headerIndex);
					lastColumnIndex = Math.max(lastColumnIndex, columnIndex);
				}
			}
		}

		/**
		 * Checks the timestamp columns in the order year to second and throws on the first one
		 * missing, then throws if no parameter row was found.
		 */
		private void validateHeaders() throws IOException{
			if (yearIndex == -1) {
				throw new IOException("Missing year column index");
			}
			if (monthIndex == -1) {
				throw new IOException("Missing month column index");
			}
			if (dayIndex == -1) {
				throw new IOException("Missing day column index");
			}
			if (hourIndex == -1) {
				throw new IOException("Missing hour column index");
			}
			if (minuteIndex == -1) {
				throw new IOException("Missing minute column index");
			}
			if (secondIndex == -1) {
				throw new IOException("Missing second column index");
			}
			if (headerNameList.size() == 0) {
				throw new IOException("No valid headers found");
			}
		}

		/**
		 * Returns one past the highest timestamp column; createHeaders counts the columns from
		 * here onward as value columns. For example, timestamps in columns 0 to 5 give 6.
		 */
		public int getMinHeaderIndex() {
			return 1 + Math.max(yearIndex,
								Math.max(monthIndex,
								Math.max(dayIndex,
								Math.max(hourIndex,
								Math.max(minuteIndex, secondIndex)))));
		}

		public int getLastColumnIndex() {
			return this.lastColumnIndex;
		}

		/**
		 * Unlike processHeaderRow, this does not check for timestamp names and does not move
		 * lastColumnIndex.
		 */
		public void registerBlockHeaderRow(int columnIndex, String headerName, String unit) {
			int headerIndex = headerNameList.size();
			headerNameUnitMap.put(headerName, unit);
			headerNameList.add(headerName);
			columnIndexHeaderIndexMap.put(columnIndex, headerIndex);
		}

		public int getHeaderOffset() {
			return this.headerOffset;
		}
	}



	@Override
	public void setVirtualInputDir(VirtualInputDir virtualInputDir) {
		this.virtualInputDir = virtualInputDir;
	}

	@Override
	public boolean accept(File pathname) {
		// The extension test ignores case, so "A.HDR" is accepted.
		return "hdr".equalsIgnoreCase(FileUtils.getFileExt(pathname));
	}

	/**
	 * The unit is the text from character 37 onward, trimmed, with one surrounding pair of
	 * parentheses removed: "(m3/s)" becomes "m3/s". A line exactly 37 long gives "", and a shorter
	 * line gives null.
	 */
	private String parseUnit(String headerLine) {
		String unit = null;
		if (headerLine.length() >= 37) {
			unit = headerLine.substring(37, headerLine.length()).trim();
			if(unit.startsWith("(") && unit.endsWith(")")) {
				unit = unit.substring(1, unit.length()-1);
			}
		}
		return unit;
	}

	/**
	 * A line that holds only "." turns all later rows of the section into block templates.
	 */
	private boolean isBlockMarker(String headerLine) {
		return headerLine != null && ".".equals(headerLine.trim());
	}

	private boolean isEndOfHeaderSection(String headerLine) {
		// A section ends at end of input, at a line starting with "-", or at a blank line.
		return headerLine == null || headerLine.startsWith("-")|| "".equals(headerLine.trim());
	}

	/**
	 * The first five characters hold a one-based column number, which is returned zero-based: "
	 * 3" gives 2. The method returns -1 for lines of five characters or fewer, or when the field
	 * is not a number.
	 */
	private int parseHeaderColumnIndex(String headerLine) {
		int headerColumnIndex = -1;
		if (headerLine.length() > 5) {
			headerLine = headerLine.substring(0, 5).trim();
			try {
				return Integer.parseInt(headerLine)-1;
			} catch(NumberFormatException e) {
				return headerColumnIndex;
			}
		}
		return headerColumnIndex;
	}

	/**
	 * The name is taken from characters 5 to 36, trimmed; a shorter line uses the rest of the
	 * line, and a line under 5 characters gives null.
	 */
	private String parseHeaderName(String headerLine) {
		String headerName = null;
		if(headerLine.length() >= 5) {
			if (headerLine.length() >= 37) {
				headerName = headerLine.substring(5, 37).trim();
			} else {
				headerName = headerLine.substring(5, headerLine.length()).trim();
			}
		}
		return headerName;
	}

	/**
	 * Rereads the data file line by line, splitting on spaces into a buffer sized to the column
	 * count found by parseHeaders. For each line it sets the time, then sends each mapped column
	 * to its global alias; debug output covers only the first line.
	 */
	private void parseData(HeaderInfo headerInfo) throws Exception {
		String filename = headerInfo.getFilename();
		int headerOffset = headerInfo.getHeaderOffset();

		if (log.isDebugEnabled()) {
			log.debug("Parsing data from file " + filename);
		}

		int columnCount = headerInfo.getColumnCount();
		String[] buffer = new String[columnCount];
		int readAmount = buffer.length;
		String[] headerNames = headerInfo.getHeaderNames();

		LineReader reader = virtualInputDir.getReader(filename);

		try {
			boolean isFirst = true;
			// reading stops at the first line with fewer columns than expected
			while ((readAmount = reader.readLine(' ', buffer)) != -1 && readAmount >= buffer.length) {
				// The pattern matches the string built by createDateTimeString, and the time is
				// read in the handler's default time zone.
				timeSeriesContentHandler.setTime(timeSeriesContentHandler.getDefaultTimeZone(), "yyyy-MM-dd HH:mm:ss", headerInfo.createDateTimeString(buffer));
				for (int columnIndex = 0; columnIndex < buffer.length; columnIndex++) {
					Integer headerIndex = headerInfo.getHeaderIndexForColumnIndex(columnIndex);
					if (headerIndex!= null) {
						// For example, offset 4 and local position 1 select alias 5.
						int globalHeaderIndex = headerOffset + headerIndex.intValue();
						timeSeriesContentHandler.setTimeSeriesHeader(globalHeaderIndex);
						timeSeriesContentHandler.setValue(DECIMAL_SEPARATOR, buffer[columnIndex]);
						timeSeriesContentHandler.applyCurrentFields();
						if (isFirst) {
							if (log.isDebugEnabled()) {
								log.debug("Mapping value "
											+ buffer[columnIndex]
											+ " at columnIndex "
											+ columnIndex
											+ " to "
											+ headerNames[headerIndex.intValue()]
											+ " at header "
											+ globalHeaderIndex);
							}
						}
					} else if (isFirst) {
						if (log.isDebugEnabled()) {
							log.debug("Skipped columnIndex " + columnIndex);
						}
					}
				}
				isFirst = false;
			}
		} finally {
			reader.close();
		}

		if (log.isDebugEnabled()) {
			log.debug("Finished parsing data from file " + filename);
		}
	}

	/**
	 * Creates aliases for the ordinary parameters in list order, then expands the block templates
	 * into numbered parameters for the remaining columns.
	 */
	private void createHeaders(HeaderInfo headerInfo) throws IOException {
		// validate the header info
		headerInfo.validateHeaders();

		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setLocationId(headerInfo.getLocationId());

		// The number of value columns; for example, 20 columns with timestamps ending at index 5
		// give 14.
		int headerCount = headerInfo.getColumnCount()-headerInfo.getMinHeaderIndex();

		String[] headerNames = headerInfo.getHeaderNames();

		for (int i =0; i< headerNames.length; i++) {
			String headerName = headerNames[i];
			header.setParameterId(headerName);
			String unit = headerInfo.getUnit(headerName);
			header.setUnit(unit);
			if (log.isDebugEnabled()) {
				log.debug("Creating header " + headerName + " at index " + headerIndex + " using unit " + unit);
			}
			// Aliases are created in headerNameList order from the stored offset, which keeps
			// offset plus local position equal to the alias index that parseData selects.
			timeSeriesContentHandler.createTimeSeriesHeaderAlias(headerIndex++, header);
		}

		// Are there any additional columns besides the initially defined minimum headers?

		String[] blockSectionHeaderNameArray = headerInfo.getBlockSectionHeaderNameArray();

		if (blockSectionHeaderNameArray.length > 0) {
			// Value columns not covered by ordinary rows; they must split into whole blocks or the
			// import fails.
			int remainingBlockSectionHeadersCount = headerCount-headerNames.length;
			if (remainingBlockSectionHeadersCount % blockSectionHeaderNameArray.length > 0) {
				throw new IOException("Offset " + headerInfo.getMinHeaderIndex() + ". Expected number of remaining items to be dividable by " + blockSectionHeaderNameArray.length + " was " + remainingBlockSectionHeadersCount);
			}
			// For example, 14 value columns, 2 ordinary parameters and a block of 3 templates give
			// 12 remaining and 4 extra blocks.
			int amountOfExtraBlockSections = remainingBlockSectionHeadersCount/blockSectionHeaderNameArray.length;

			if (log.isDebugEnabled()) {
				log.debug("block size: " + blockSectionHeaderNameArray.length + " remaining block headers: " + amountOfExtraBlockSections);
			}

			String[] unit = new String[blockSectionHeaderNameArray.length];

			int lastColumnIndex = headerInfo.getLastColumnIndex();

			// Pass i=0 creates no alias and only collects units from the ordinary row whose name
			// is the template with " n " replaced by " 1 " (null if no such row exists). Passes 1
			// and up create the names " 2 ", " 3 " and so on.
			for (int i = 0 ; i < amountOfExtraBlockSections + 1; i++) {
				for (int j = 0; j < blockSectionHeaderNameArray.length; j++) {
					String blockSectionHeaderNameN = blockSectionHeaderNameArray[j];
					String headerName = blockSectionHeaderNameN.replaceFirst(" n ", " " + (i+1) + " ");
					// For example, lastColumnIndex 9, block size 3, i=2 and j=1 give column
					// 9+1+1+3 = 14.
					int columnIndex = lastColumnIndex + 1 + j + (i-1) * blockSectionHeaderNameArray.length;
					if (i==0) {
						unit[j] = headerInfo.getUnit(headerName);
						headerInfo.getHeaderIndexForColumnIndex(columnIndex);
					} else {
						header.setParameterId(headerName);
						header.setUnit(unit[j]);
						if (log.isDebugEnabled()) {
							log.debug("Creating header " + headerName + " at index " + headerIndex + ", columnIndex " + columnIndex + " using unit " + unit[j]);
						}
						// Appending here keeps the local position in step with the headerIndex
						// increment on the next line.
						headerInfo.registerBlockHeaderRow(columnIndex, headerName, unit[j]);
						timeSeriesContentHandler.createTimeSeriesHeaderAlias(headerIndex++, header);
					}
				}
			}
		}
	}

	/**
	 * Counts the data file's columns from its first line, then takes the location id from the file
	 * name up to the first space. It then reads this section's header rows from the shared reader
	 * and registers the aliases.
	 */
	private void parseHeaders(ArrayList<HeaderInfo> headerInfoBlocks, String filename) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Processing file " + filename);
		}
		int headerCount = 0;
		LineReader dataFileLineReader = new LineReader(filename, Charset.defaultCharset());
		try {
			String line = dataFileLineReader.readLine();
			// Tokens are trimmed and empty ones ignored, so runs of spaces count as one separator.
			String[] buffer = StringUtils.tokenizeToStringArray(line, " ", true, true);
			headerCount = buffer.length;
			if (log.isDebugEnabled()) {
				log.debug("Detected " + headerCount + " columns");
			}
		} finally {
			dataFileLineReader.close();
		}

		// For example, "ABC 01.dat" gives location "ABC".
		String locationId = FileUtils.getNameWithoutExt(filename);
		int index = locationId.indexOf(" ");
		if (index != -1) {
			locationId = locationId.substring(0, index);
		}
		if (log.isDebugEnabled()) {
			log.debug("LocationId: " + locationId);
		}

		// Captures headerIndex as this block's offset before createHeaders advances it.
		HeaderInfo headerInfo = new HeaderInfo(filename, locationId, headerCount, headerIndex);
		String line = null;
		boolean headerContainsBlockSection = false;
		while ((line = reader.readLine()) != null && !isEndOfHeaderSection(line)) {
			boolean isBlockMarker = isBlockMarker(line);
			// Once a marker has been seen, every later row in this section is a block template;
			// the markers themselves are skipped.
			headerContainsBlockSection |= isBlockMarker;
			if (isBlockMarker) {
				continue;
			}
			if (headerContainsBlockSection) {
				String headerName = parseHeaderName(line);
				if (headerName != null) {
					headerInfo.addBlockSectionHeaderName(headerName);
				}
			} else {
				int columnIndex = parseHeaderColumnIndex(line);
				String headerName = parseHeaderName(line);
				String unit = parseUnit(line);

				headerInfo.processHeaderRow(columnIndex, headerName, unit);
			}
		}

		createHeaders(headerInfo);
		headerInfoBlocks.add(headerInfo);

		if (log.isDebugEnabled()) {
			log.debug("Finished processing file " + filename);
		}
	}

	@Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		if(reader == null) {
			throw new IllegalStateException("No reader");
		} else if(virtualFileName == null) {
			throw new IllegalStateException("No virtualFileName ");
		} else if(timeSeriesContentHandler == null) {
			throw new IllegalStateException("No contentHandler");
		}
		this.reader = reader;
		this.timeSeriesContentHandler = timeSeriesContentHandler;

		// Data values of -9999 are registered as missing.
		this.timeSeriesContentHandler.addMissingValue(-9999.0f);

		// Reset so alias numbering restarts at 0 for each parse.
		headerIndex = 0;
		String line = null;
		boolean foundDataSection = false;

		while (!foundDataSection && (line = this.reader.readLine()) != null) {
			foundDataSection |= line.startsWith("Data file format");
		}

		if(!foundDataSection) {
			throw new IOException("Expected line starting with 'Data file format'");
		}

		// Consumes the line after "Data file format" (expected to be a dashed line); only end of
		// input is checked.
		line  = this.reader.readLine();

		if(line == null) {
			throw new IOException("Expected line containing '-'");
		}

		boolean processedSenHeader = false;
		boolean processedDatHeader = false;

		ArrayList<HeaderInfo> headerInfoBlocks = new ArrayList<HeaderInfo>();

		// Stops once both a ".sen]" and a ".dat]" section have been handled, or at end of input; a
		// missing section is not reported.
		while ((line = this.reader.readLine()) != null && (!processedSenHeader || !processedDatHeader)) {
			boolean foundSenHeader = line.endsWith(".sen]");
			boolean foundDatHeader = line.endsWith(".dat]");

			if (foundSenHeader || foundDatHeader) {
				// The companion file path is derived from the header file name with the extension
				// "sen" or "dat".
				String filename = foundSenHeader ? FileUtils.getPathWithOtherExtension(virtualFileName, "sen") : FileUtils.getPathWithOtherExtension(virtualFileName, "dat");
				parseHeaders(headerInfoBlocks, filename);
				processedSenHeader |= foundSenHeader;
				processedDatHeader |= foundDatHeader;
			}
		}

		// Data is read only after every section's aliases exist, so the offsets are final.
		for (HeaderInfo headerInfo : headerInfoBlocks) {
			parseData(headerInfo);
		}
	}
}
