/*
 * Base class of the IPF record handlers: it holds the content handler and the field definitions,
 * and parseRecords reads a given number of records of fields.length items each and passes each one
 * to the subclass's process. setFields and then preProcess must be called before parseRecords.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import javax.resource.spi.IllegalStateException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Subclasses handle IPF body records.
 */
abstract class IPFSubRecordHandler {
	
	private TimeSeriesContentHandler contentHandler;
	private IPFField[] fields;
	
	@SuppressWarnings("unused")
	public IPFSubRecordHandler() {
	}

	public IPFSubRecordHandler(TimeSeriesContentHandler contentHandler) {
		this.setContentHandler(contentHandler);
	}
	
	/**
	 * Throws when fields are unset; a record count of zero reads nothing.
	 */
	public void parseRecords(LineReader reader, int nrOfRecords) throws IOException, IllegalStateException {
		if( fields == null )
			throw new IllegalStateException("fields have not been set");
		for( int i = 0; i < nrOfRecords; i++ ) {
			process( IPFUtils.parseRecord(reader, fields.length) );
		}
	}
	
	public void setContentHandler(TimeSeriesContentHandler contentHandler) {
		this.contentHandler = contentHandler;
	}
	
	public void setFields(IPFField[] fields) {
		this.fields = fields;
	}
	
	protected IPFField[] getFields() {
		return fields;
	}
	
	/**
	 * The index is not checked, so a value outside the fields array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected String getFieldName(int index) {
		return getFields()[index].name;
	}
	
	protected TimeSeriesContentHandler getContentHandler() {
		return contentHandler;
	}
	
	protected IPFField getField(int index) {
		return getFields()[index];
	}
	
	protected IPFField getField(String name) {
		return IPFUtils.getField(fields, name);
	}
	
	protected abstract void preProcess();
	
	protected abstract void process(String[] record) throws IOException;
}
