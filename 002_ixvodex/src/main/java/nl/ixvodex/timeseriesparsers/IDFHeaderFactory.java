/*
 * Reads the header at the start of an IDF stream of 4-byte records and builds an IDFHeader from
 * it. createIDFHeader runs two steps in a fixed order on one factory instance. readBasicHeader
 * checks the leading id and reads the grid size, bounds and value range. readMetaData then reads
 * the flags record and the optional sections for cell sizes, top and bottom, and per-column and
 * per-row sizes. The stream is left just after the header, where the parser goes on with the cell
 * data; bad ids or sizes throw IllegalArgumentException, and a short stream throws IOException.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedInputStream;
import java.io.IOException;

public class IDFHeaderFactory {
	/**
	 * Expected value of the first int record; any other value rejects the stream.
	 */
	public static final int LAHEY_RECORD_LENGTH_ID = 1271;
	/**
	 * Byte offsets within the 4-byte metadata record of the equidistant flag, the top/bottom flag
	 * and the data type code.
	 */
	public static final int IEQ_SUB_RECORD = 0;
	public static final int ITB_SUB_RECORD = 1;
	public static final int IVF_SUB_RECORD = 2;
	/**
	 * Created by readBasicHeader and then written by readMetaData, so the two must run in that
	 * order.
	 */
	private IDFHeader header;
	private final BufferedInputStream inputStream;

	private IDFHeaderFactory(final BufferedInputStream inputStream) {
		this.inputStream = inputStream;
	}

	public static IDFHeader createIDFHeader(final BufferedInputStream stream)
			throws IOException {
		IDFHeaderFactory factory = new IDFHeaderFactory(stream);
		factory.readBasicHeader();
		factory.readMetaData();
		return factory.header;
	}

	private void readBasicHeader() throws IOException {
		checkLaheyID();
		final int numberOfColumns = readNextIntFromBuffer(inputStream);
		final int numberOfRows = readNextIntFromBuffer(inputStream);
		checkGridSize(numberOfColumns, numberOfRows);
		// Java evaluates arguments left to right, so the seven floats are consumed in stream
		// order: lower-left x, upper-right x, lower-left y, upper-right y, minimum, maximum and
		// no-data value.
		header = new IDFHeader(numberOfColumns,
				numberOfRows,
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream),
				readNextFloatFromBuffer(inputStream));
	}

	/**
	 * Rejects negative counts and grids whose data would exceed Integer.MAX_VALUE bytes,
	 * multiplying in long so the check itself cannot overflow. A zero count is treated as 1 here
	 * so that the other dimension is still checked. Example: 30000 by 30000 cells times 4 bytes is
	 * 3.6e9, which is above the limit and rejected.
	 */
	private static void checkGridSize(final int numberOfColumns, final int numberOfRows) {
		final long numberOfBytes = (long) Math.max(numberOfColumns, 1)
				* Math.max(numberOfRows, 1)
				* IDFTimeSeriesParser.NUMBER_OF_BYTES_PER_RECORD;
		if (numberOfColumns < 0 || numberOfRows < 0 || numberOfBytes > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("invalid grid size: " + numberOfColumns
					+ " columns, " + numberOfRows + " rows");
		}
	}

	private void checkLaheyID() throws IOException {
		int id = readNextIntFromBuffer(inputStream);
		if (LAHEY_RECORD_LENGTH_ID != id) {
			throw new IllegalArgumentException("unexpected lahey ID: " + id
					+ ", expected " + LAHEY_RECORD_LENGTH_ID);
		}
	}

	/**
	 * Codes other than 0 and 1 map to UNKNOWN rather than failing here; the parser throws for them
	 * later.
	 */
	private static IDFHeader.DataType getDataType(final int dataTypeCode) {
		switch (dataTypeCode) {
			case 0:
				return IDFHeader.DataType.SINGLE_VALUE;
			case 1:
				return IDFHeader.DataType.VECTOR;
			default:
				return IDFHeader.DataType.UNKNOWN;
		}
	}

	/**
	 * The metadata is a single 4-byte record whose first three bytes are flags. The optional
	 * sections follow in stream order: fixed cell size, then top and bottom, then per-column and
	 * per-row sizes. The calls must stay in this order, or the floats would be assigned to the
	 * wrong fields.
	 */
	private void readMetaData() throws IOException {
		final byte[] metaData = readNextRecordFromBuffer(inputStream);
		// The senses differ: a zero byte means equidistant, while for the top/bottom flag any
		// nonzero byte means the values are present.
		header.hasEquidistantCells = metaData[IEQ_SUB_RECORD] == 0;
		header.usingTopAndBottomValues = metaData[ITB_SUB_RECORD] != 0;
		header.dataType = getDataType(metaData[IVF_SUB_RECORD]);

		if (header.hasEquidistantCells()) {
			readEquidistantData();
		}
		if (header.isUsingTopAndBottomValues()) {
			readTopBottomData();
		}
		if (!header.hasEquidistantCells()) {
			readNonEquidistantData();
		}
	}

	private void readTopBottomData() throws IOException {
		header.topValue = readNextFloatFromBuffer(inputStream);
		header.bottomValue = readNextFloatFromBuffer(inputStream);
	}

	private void readEquidistantData() throws IOException {
		header.columnWidth = readNextFloatFromBuffer(inputStream);
		header.rowHeight = readNextFloatFromBuffer(inputStream);
	}

	/**
	 * Widths are read before heights, as they appear in the stream; afterwards the smallest width
	 * and height are also stored in the single-value fields.
	 */
	private void readNonEquidistantData() throws IOException {
		readColumWidths();
		readRowHeights();
		setMinimumColumnWidth();
		setMinimumRowHeight();
	}

	private void readColumWidths() throws IOException {
		header.columnWidths = new float[header.getNumberOfColumns()];
		readGridDimensions(header.columnWidths);
	}

	private void readRowHeights() throws IOException {
		header.rowHeights = new float[header.getNumberOfRows()];
		readGridDimensions(header.rowHeights);
	}

	/**
	 * Starts at Float.MAX_VALUE so the first width replaces it; with zero columns it stays
	 * Float.MAX_VALUE. Example: widths 25, 10 and 40 give 10.
	 */
	private void setMinimumColumnWidth() {
		header.columnWidth = Float.MAX_VALUE;
		for (int i = 0; i < header.columnWidths.length; i++) {
			header.columnWidth = Math.min(header.columnWidth,
				header.columnWidths[i]);
		}
	}

	private void setMinimumRowHeight() {
		header.rowHeight = Float.MAX_VALUE;
		for (int i = 0; i < header.rowHeights.length; i++) {
			header.rowHeight = Math.min(header.rowHeight,
				header.rowHeights[i]);
		}
	}

	/**
	 * Consumes exactly one float record per array entry, in index order, so the array length
	 * decides how much of the stream is read.
	 */
	private void readGridDimensions(final float[] values) throws IOException {
		for (int i = 0; i < values.length; i++) {
			values[i] = readNextFloatFromBuffer(inputStream);
		}
	}

	/**
	 * These delegate to the parser's record readers, so the header and the cell data are decoded
	 * with the same record size and byte order.
	 */
	private static int readNextIntFromBuffer(final BufferedInputStream stream)
			throws IOException {
		return IDFTimeSeriesParser.readNextIntFromBuffer(stream);
	}

	private static float readNextFloatFromBuffer(
			final BufferedInputStream stream) throws IOException {
		return IDFTimeSeriesParser.readNextFloatFromBuffer(stream);
	}

	private static byte[] readNextRecordFromBuffer(
			final BufferedInputStream stream) throws IOException {
		return IDFTimeSeriesParser.readNextRecordFromBuffer(stream);
	}
}
