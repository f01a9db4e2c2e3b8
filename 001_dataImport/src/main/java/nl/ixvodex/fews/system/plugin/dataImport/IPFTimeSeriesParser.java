/*
 * Reads an IPF point file and passes each record to the content handler as a point location,
 * optionally with a time series taken from a separate file. The header is read from the reader
 * first and gives the record count, the number of fields, and the columns holding x, y, optional z
 * and an optional location ID. When the header says additional files are used, each record becomes
 * a time series header, and the file it names is opened through the virtual input directory and
 * parsed by the shared additional-file parser. Otherwise only the point geometry is applied.
 * setVirtualInputDir must be called before parse when records refer to additional files.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class IPFTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, VirtualInputDirConsumer
{
	/**
	 * One instance serves every additional file: its content handler is bound once per parse, and
	 * its reader and time series header are replaced for each record.
	 */
	private final IPFAdditionalFileParser additionalFileParser = new IPFAdditionalFileParser();
	private TimeSeriesContentHandler contentHandler;
	private LineReader reader;
	private VirtualInputDir virtualInputDir;

	private IPFHeader header;

	public void setVirtualInputDir(VirtualInputDir virtualInputDir) {
		this.virtualInputDir = virtualInputDir;
	}

	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler)
			throws Exception
	{
		this.reader = reader;
		this.contentHandler = contentHandler;
		additionalFileParser.setContentHandler(contentHandler);
		processHeader();
		processRecords();
	}

	private void processRecords() throws IOException
	{
		// Exactly the declared number of records is read, so a file with fewer lines fails inside
		// parseRecord.
		for (int i = 0; i < header.getNumberOfRecords(); i++)
			processRecord(parseRecord(reader));

		// Lines after the last declared record are rejected rather than ignored.
		if (reader.readLine() != null)
			throw new IllegalArgumentException("Expected end of file, but it has not been reached");
	}

	private String[] parseRecord(LineReader reader) throws IOException
	{
		return IPFUtils.parseRecord(reader, header.getNumberOfFields());
	}

	private void processHeader() throws IOException, IllegalArgumentException
	{
		// Must run before any record is read, because splitting and column lookup depend on the
		// header's field count and column indexes.
		header = IPFHeader.Create(reader);
	}

	private void processRecord(String[] record) throws IOException
	{
		if (header.areAdditionalFilesUsed())
			importAdditionalFile(header.getAdditionalFile(record), createTimeSeriesHeader(record));
		else
		{
			contentHandler.setGeometry(createGeometry(record));
			contentHandler.applyCurrentFields();
		}
	}

	private DefaultTimeSeriesHeader createTimeSeriesHeader(String[] items)
	{
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		header.setGeometry(createGeometry(items));
		// Without a location column the header is left without a location ID.
		if (this.header.hasLocationIDColumn())
			header.setLocationId(getLocationID(items));
		return header;
	}

	private String getLocationID(String[] items)
	{
		return items[header.getLocationIDColumnIndex()];
	}

	private Geometry createGeometry(String[] items)
	{
		// A non-numeric coordinate makes Float.parseFloat throw NumberFormatException, which
		// aborts the whole parse.
		float x = Float.parseFloat(items[header.getXColumnIndex()]);
		float y = Float.parseFloat(items[header.getYColumnIndex()]);
		// without a z column the point is placed at z = 0
		float z = header.getZColumnIndex() == -1? 0 : Float.parseFloat(items[header.getZColumnIndex()]);
		// Coordinates are taken to be in the content handler's default geodatum.
		GeoPoint point = contentHandler.getDefaultGeoDatum().createXYZ(x, y, z);
		return new PointGeometry(point);
	}

	private void importAdditionalFile(String fileName, DefaultTimeSeriesHeader header) throws IOException
	{
		try
		{
			// The file name comes from the current record, and it is resolved against the virtual
			// input directory set earlier.
			additionalFileParser.setLineReader(virtualInputDir.getReader(fileName));
			additionalFileParser.setTimeSeriesHeader(header);
			additionalFileParser.parse();
		}
		catch (javax.resource.spi.IllegalStateException ex)
		{
			// The checked resource exception is wrapped, so callers only have to handle
			// IOException.
			throw new IOException("weird exception", ex);
		}
	}

}
