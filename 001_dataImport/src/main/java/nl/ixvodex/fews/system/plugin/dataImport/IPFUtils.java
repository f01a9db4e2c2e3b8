/*
 * Holds static helpers shared by the IPF parsers. They split a record line into a fixed number of
 * fields, clean up each field, hand out the sub-record handler for a file type, and find field
 * descriptors by index or name. Only the time series type has a registered handler.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class IPFUtils
{
	private IPFUtils()
	{
	}

	/**
	 * The reader is marked with this read-ahead limit before each split attempt, so that it can be
	 * rewound if the attempt fails.
	 */
	private static final int READ_AHEAD_LIMIT = 512;
	/**
	 * The order matters: "1.5,2.0" with two fields splits on the comma, while "1.5 2.0" gives one
	 * item on comma, rewinds, and then gives two on space.
	 */
	private static final char[] AVAILABLE_SEPARATORS = new char[]{',', ' '};

	public static final int TIME_SERIES_TYPE_ID = 1;
	public static final int DRILL_INFORMATION_TYPE_ID = 2;
	public static final int SONDERINGEN_TYPE_ID = 3;

	/**
	 * Built once when the class loads. File types other than TIME_SERIES_TYPE_ID are therefore
	 * rejected by getHandler.
	 */
	private static final Map<Integer, IPFSubRecordHandler> recordHandlers = initRecordHandlersMap();

	private static Map<Integer, IPFSubRecordHandler> initRecordHandlersMap()
	{
		Map<Integer, IPFSubRecordHandler> result = new HashMap<Integer, IPFSubRecordHandler>();
		result.put(TIME_SERIES_TYPE_ID, new IPFSubTimeSeriesRecordHandler());
		return result;
	}

	static String[] parseRecord(LineReader reader, int numberOfFields) throws IOException
	{
		// try each separator in turn, rewinding the reader when the field count does not match
		for (int i = 0; i < AVAILABLE_SEPARATORS.length; i++)
		{
			char separator = AVAILABLE_SEPARATORS[i];
			reader.mark(READ_AHEAD_LIMIT);
			String[] items = tryReadItems(reader, numberOfFields, separator);
			if (items != null)
				return items;
			else
				reader.reset();
		}
		// Reached only when no separator yields the exact field count.
		throw new IllegalArgumentException("could not get " + numberOfFields + " items from line " +
				(reader.getLineNumber() + 1) + ": \"" + reader.getCurrentLine() + "\"");
	}

	private static String[] tryReadItems(LineReader reader, int numberOfFields, char separator)
			throws IOException
	{
		final String[] items = reader.readLine(separator);
		// Returns null at end of input or on a count mismatch, which makes parseRecord rewind and
		// try the next separator.
		if (items != null && items.length == numberOfFields)
		{
			for (int i = 0; i < numberOfFields; i++)
				items[i] = fixParsedString(items[i]);
			return items;
		}
		else
			return null;
	}

	private static String fixParsedString(String item)
	{
		// Example: ` "abc" ` becomes `abc`, and a quote at only one end is stripped from that end
		// alone.
		String result = item.trim();
		if (result.startsWith("\""))
			result = result.substring(1);
		if (result.endsWith("\""))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	static IPFSubRecordHandler getHandler(int fileType, TimeSeriesContentHandler contentHandler)
	{
		// The handler is one shared instance per type, so each call rebinds it to the given
		// content handler.
		final IPFSubRecordHandler handler = recordHandlers.get(fileType);
		if (handler == null)
			throw new IllegalArgumentException("unsupported file type: " + fileType);
		else
		{
			handler.setContentHandler(contentHandler);
			return handler;
		}
	}


	/**
	 * Returns the first field with a matching index, or null.
	 */
	static IPFField getField(IPFField[] fields, int index)
	{
		for (IPFField field : fields)
		{
			if (field.index == index)
				return field;
		}
		return null;
	}

	static IPFField getField(IPFField[] fields, String name)
	{
		for (IPFField field : fields)
		{
			// Names match case-insensitively, and the first match wins.
			if (field.name.equalsIgnoreCase(name))
				return field;
		}
		return null;
	}
}
