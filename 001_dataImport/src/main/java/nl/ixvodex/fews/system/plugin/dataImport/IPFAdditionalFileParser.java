/*
 * Parses one IPF additional file: a record count line, then (the first time only) a line with
 * field count and file type and one line per field with name and missing value, then exactly that
 * many records, passed to a handler chosen by file type, with nothing after them. The content
 * handler, line reader and header must be set before parse; the reader is closed and parsed is set
 * even when parsing fails. Field definitions persist, so after setLineReader the same instance can
 * parse further files, skipping their field lines.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import javax.resource.spi.IllegalStateException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

class IPFAdditionalFileParser  {
	
	private TimeSeriesContentHandler contentHandler;
	private LineReader reader;
	private DefaultTimeSeriesHeader header;
	
	/**
	 * True after a parse attempt, until a new line reader is set.
	 */
	private boolean parsed = false;
	private boolean headerRead = false;
	
	private int nrOfRecords;
	private int nrOfFields;
	private int fileType;
	private IPFField[] fields;


	public void parse() throws IllegalStateException, IOException {
		checkParsePreconditions();
		try {
			doParse();
		} finally {
			reader.close();
			parsed = true;
		}
	}

	private void checkParsePreconditions() throws IllegalStateException {
		if( parsed )
			throw new IllegalStateException("already parsed");
		if( contentHandler == null )
			throw new IllegalStateException("no content handler set");
		if( reader == null )
			throw new IllegalStateException("no line reader set");
		if( header == null )
			throw new IllegalStateException("no time series header set");
	}
	
	private void doParse() throws NumberFormatException, IOException, IllegalStateException {
		readHeader();
		parseRecords();
		// Any further line after the last record makes the file invalid.
		checkFileIsCompletyRead();
	}

	private void checkFileIsCompletyRead() throws IOException {
		if( null != reader.readLine() ) throw new IllegalArgumentException("not reached end of file when all records have been read");
	}

	private void parseRecords() throws IOException, IllegalStateException {
		// The file type from the header picks the record handler; it receives the field
		// definitions and is prepared before records are read.
		IPFSubRecordHandler handler = IPFUtils.getHandler(fileType, contentHandler);
		handler.setFields( fields );
		handler.preProcess();
		handler.parseRecords(reader, nrOfRecords);
	}

	private void readHeader() throws IOException {
		// The record count is read for every file, even when the field definitions are reused.
		nrOfRecords = Integer.parseInt( reader.readLine() );
		
		if( headerRead ) {
			// Skips the count/type line plus one line per field; with 3 fields, 4 lines are
			// skipped.
			reader.skipLines( 1+fields.length );
			return;
		}
		
		String[] subItems = IPFUtils.parseRecord(reader, 2);
		nrOfFields = Integer.parseInt(subItems[0]);
		fileType = Integer.parseInt(subItems[1]);
		readFields();
		headerRead = true;
		initializeTimeSeriesHeaders();
	}

	private void readFields() throws IOException {
		fields = new IPFField[nrOfFields];
		for( int i = 0; i < nrOfFields; i++) {
			String[] subs = IPFUtils.parseRecord(reader, 2);
			fields[i] = new IPFField(i, subs[0], Float.parseFloat(subs[1]));
		}
	}

	/**
	 * Field 0 gets no alias, because the time series handler reads its date/time from column 0;
	 * field i gets alias i with the field name as parameter and the rest taken from the caller's
	 * header.
	 */
	private void initializeTimeSeriesHeaders() {
        for(int i = 1; i < getFields().length; i++) {
            header.setParameterId(fields[i].name);
            contentHandler.createTimeSeriesHeaderAlias(i, header);
        }
	}
	
	public void setContentHandler(TimeSeriesContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}
	
	public void setLineReader(LineReader reader) {
		this.reader = reader;
		parsed = false;
	}
	
	/**
	 * After the first file, a new header immediately re-creates the aliases so the following files
	 * use its location.
	 */
	public void setTimeSeriesHeader(final DefaultTimeSeriesHeader header) {
		this.header = header;
		if( headerRead ) {
			initializeTimeSeriesHeaders();
		}
	}
	
	public boolean hasParsed() {
		return parsed;
	}
	
	public boolean hasReadHeader() {
		return headerRead;
	}
	
	public int getNumberOfRecords() {
		return nrOfRecords;
	}
	
	public int getNumberOfFields() {
		return nrOfFields;
	}
	
	public int getFileType() {
		return fileType;
	}
	
	public IPFField[] getFields() {
		return fields;
	}


}
