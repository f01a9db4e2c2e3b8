/*
 * Parses an IDF grid file into one coverage for a TimeSeriesContentHandler. parse keeps the stream
 * and handler in fields, has IDFHeaderFactory read the header, then passes the header, missing
 * value, geometry, time 0 and cell values to the handler before applying them. Only single-value
 * grids are read. After the cell data an optional comment tail may follow, and any byte left after
 * that is an error. The static helpers read fixed-size records and are shared with the header
 * factory; ints and floats are decoded with BinaryUtils' LE methods.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class IDFTimeSeriesParser implements BinaryParser<TimeSeriesContentHandler> {

	/**
	 * Size of every int, float and cell value in the file; it is also the unit of the comment
	 * length.
	 */
	public static final int NUMBER_OF_BYTES_PER_RECORD = 4;
	/**
	 * Overwritten by every parse call.
	 */
	private TimeSeriesContentHandler contentHandler;
	private BufferedInputStream inputStream;
	private IDFHeader idfHeader;

	@Override
	public void parse(BufferedInputStream inputStream, final String path, final TimeSeriesContentHandler contentHandler)
			throws Exception {
		this.inputStream = inputStream;
		this.contentHandler = contentHandler;
		initializeHeader();
		applyToContentHandler();
	}


	private void initializeHeader() throws IOException {
		idfHeader = IDFHeaderFactory.createIDFHeader(inputStream);
	}


	private void applyToContentHandler() throws IOException, UnsupportedOperationException {
		contentHandler.setTimeSeriesHeader(idfHeader.getTimeSeriesHeader());
		contentHandler.addMissingValue(idfHeader.getNoDataValue());
		contentHandler.setGeometry(idfHeader.getGeometry(contentHandler.getDefaultGeoDatum()));
		// No time is read from the stream, so the coverage is stamped with time 0.
		contentHandler.setTime(0L);
		switch (idfHeader.getDataType()) {
			case SINGLE_VALUE:
				contentHandler.setCoverageValues(readAllDataValues());
				if (hasComment()) {
					contentHandler.setComment(readComment());
				}
				// After the values and any comment the stream must be exhausted; one extra byte
				// fails the parse before applyCurrentFields, so nothing is applied.
				if (-1 != inputStream.read()) {
					throw new IOException("end of file should be reached, but it has not.");
				}
				contentHandler.applyCurrentFields();
				break;
			case VECTOR:
				throw new UnsupportedOperationException("vectors in IDF files are not supported");
			default:
				throw new UnsupportedOperationException("unsupported data type: " + idfHeader.getDataType());
			}
	}

	/**
	 * The length int counts 4-byte records, so the comment spans length times 4 bytes, and the
	 * bound check keeps that product within int. Bytes are read in chunks of at most 8192, and
	 * each byte becomes one char. Example: length 3 reads 12 bytes. A stream that ends early
	 * yields the shorter text instead of failing.
	 */
	private String readComment() throws IOException {
		final int length = readNextIntFromBuffer(inputStream);
		if (length < 0 || length > Integer.MAX_VALUE / NUMBER_OF_BYTES_PER_RECORD) {
			throw new IOException("invalid comment length: " + length);
		}
		final int numberOfBytes = length * NUMBER_OF_BYTES_PER_RECORD;
		final byte[] bytes = new byte[Math.min(numberOfBytes, 8192)];
		final StringBuilder builder = new StringBuilder();
		int remaining = numberOfBytes;
		while (remaining > 0) {
			final int numberOfBytesRead = inputStream.read(bytes, 0, Math.min(remaining, bytes.length));
			if (numberOfBytesRead == -1) {
				break;
			}
			for (int i = 0; i < numberOfBytesRead; i++) {
				builder.append((char)bytes[i]);
			}
			remaining -= numberOfBytesRead;
		}
		return builder.toString();
	}

	// a missing tail record (end of stream) means there is no comment
	private boolean hasComment() throws IOException {
		// A tail type other than 1 throws IllegalArgumentException, which is not caught here and
		// ends the parse.
		try {
			final int tailType = readNextIntFromBuffer(inputStream);
			if (tailType != 1) {
				throw new IllegalArgumentException("unsupported tail type: " + tailType);
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	private List<byte[]> readAllVectorValues() throws IOException {
		return readAllVectorValues(idfHeader, inputStream);
	}

	/**
	 * Splits the cell data into one 4-byte array per cell, in stream order; a short stream throws
	 * from readDataBytes.
	 */
	public static List<byte[]> readAllVectorValues(IDFHeader header, BufferedInputStream stream) throws IOException {
		List<byte[]> list = new ArrayList<byte[]>(header.getNumberOfCells());
		byte[] bs = readDataBytes(header, stream);
		for (int i = 0; i < header.getNumberOfCells(); i++) {
			list.add(Arrays.copyOfRange(bs, i*NUMBER_OF_BYTES_PER_RECORD, (i+1)*NUMBER_OF_BYTES_PER_RECORD));
		}
		return list;
	}

	private float[] readAllDataValues() throws IOException {
		return readAllDataValues_Faster(idfHeader, inputStream);
	}

	/**
	 * Reads one record at a time into a reused 4-byte buffer, so no array holding all the data
	 * bytes is kept.
	 */
	public static float[] readAllDataValues_LessMemory(IDFHeader header, BufferedInputStream stream) throws IOException {
		float[] values = new float[header.getNumberOfCells()];
		byte[] readBuffer = new byte[NUMBER_OF_BYTES_PER_RECORD];
		for (int i = 0; i < values.length; i++) {
			stream.readNBytes(readBuffer, 0, readBuffer.length);
			values[i] = BinaryUtils.getFloatLE(readBuffer, 0);
		}
		return values;
	}

	/**
	 * Reads until every data byte is in; an early end of stream throws an IOException.
	 */
	private static byte[] readDataBytes(IDFHeader header, BufferedInputStream stream) throws IOException {
		// For headers from IDFHeaderFactory this cannot overflow, since its grid-size check bounds
		// cells times 4 by Integer.MAX_VALUE. Example: 100 by 50 cells need 20000 bytes.
		int expectedNumberOfBytes = header.getNumberOfCells() * NUMBER_OF_BYTES_PER_RECORD;
		byte[] bytes = new byte[expectedNumberOfBytes];
		final int numberOfBytesRead = stream.readNBytes(bytes, 0, expectedNumberOfBytes);
		if (expectedNumberOfBytes != numberOfBytesRead) {
			throw new IOException("expected " + expectedNumberOfBytes + " bytes, but only got " + numberOfBytesRead);
		}
		return bytes;
	}

	/**
	 * Reads all cell bytes in one call and converts them in one pass, holding the byte array and
	 * the float array at the same time.
	 */
	public static float[] readAllDataValues_Faster(IDFHeader header, BufferedInputStream stream) throws IOException {
		return  BinaryUtils.toFloatArrayLE(readDataBytes(header, stream));
	}

	public static int readNextIntFromBuffer(final BufferedInputStream stream) throws IOException {
		return BinaryUtils.getIntLE(readNextRecordFromBuffer(stream), 0);
	}

	public static float readNextFloatFromBuffer(final BufferedInputStream stream) throws IOException {
		return BinaryUtils.getFloatLE(readNextRecordFromBuffer(stream), 0);
	}

	/**
	 * Reads a single-byte record, not a 4-byte one.
	 */
	public static byte readNextByteFromBuffer(final BufferedInputStream stream) throws IOException {
		return readNextRecordFromBuffer(stream, 1)[0];
	}

	/**
	 * Turns one 4-byte record into four chars, one per byte.
	 */
	public static char[] readNextStringFromBuffer(final BufferedInputStream stream) throws IOException {
		final byte[] bytes = readNextRecordFromBuffer(stream);
		final char[] chars = new char[NUMBER_OF_BYTES_PER_RECORD];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char)bytes[i];
		}
		return chars;
	}

	/**
	 * Default record size, used for header ints and floats and for the metadata flags record.
	 */
	static byte[] readNextRecordFromBuffer(final BufferedInputStream stream)
			throws IOException {
		return readNextRecordFromBuffer(stream, NUMBER_OF_BYTES_PER_RECORD);
	}

	/**
	 * An early end of stream throws an IOException; hasComment relies on this to detect a missing
	 * tail.
	 */
	static byte[] readNextRecordFromBuffer(final BufferedInputStream stream, final int numberOfBytesInRecord)
			throws IOException {
		final byte[] bytes = new byte[numberOfBytesInRecord];
		// readNBytes blocks until the count is read or the stream ends, so a shorter count can
		// only mean the end of the stream.
		final int numberOfBytesRead = stream.readNBytes(bytes, 0, numberOfBytesInRecord);
		if (numberOfBytesRead != numberOfBytesInRecord) {
			throw new IOException("only read " + numberOfBytesRead + " instead of " + numberOfBytesInRecord);
		}
		return bytes;
	}
}
