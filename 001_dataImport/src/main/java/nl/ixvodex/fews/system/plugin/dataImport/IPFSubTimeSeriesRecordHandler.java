package nl.ixvodex.fews.system.plugin.dataImport;

import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Handles records consisting of a date/time followed by one value per field.
 */
class IPFSubTimeSeriesRecordHandler extends IPFSubRecordHandler {

	private static final char DECIMAL_SEPARATOR = '.';
	private float[] missingValues;



	@SuppressWarnings("unused")
	public IPFSubTimeSeriesRecordHandler() {
		super();
	}
	
	public IPFSubTimeSeriesRecordHandler(TimeSeriesContentHandler contentHandler) {
		super(contentHandler);
	}
	
	@Override
	protected void preProcess() {
		// Missing values are copied once per file. Index 0 belongs to the time column and is never
		// used.
		missingValues = new float[getFields().length];
		for(int i = 0; i < missingValues.length; i ++) {
			IPFField field = getField(i);
			missingValues[i] = field.missingValue;
		}
	}

	@Override
	public void process(String[] record) {
		// write datetime
		getContentHandler().setTime( getContentHandler().getDefaultTimeZone(), IPFSubTimeSeriesRecordHandler.getTimePattern( record[0].length() ), record[0]);
		// write all values to the handler
		for( int i = 1; i < record.length; i++ ) {
			// Alias i was created by IPFAdditionalFileParser for field i.
			getContentHandler().setTimeSeriesHeader(i);
			// Only this field's own missing value is registered before its value is set.
			getContentHandler().clearMissingValues();
			getContentHandler().addMissingValue(missingValues[i]);
			getContentHandler().setValue(DECIMAL_SEPARATOR, record[i]);
			getContentHandler().applyCurrentFields();
		}
	}

	/**
	 * The pattern depends on text length, e.g. length 6 gives yyyyMM. Any length other than 4, 6,
	 * 8 or 12 falls back to yyyyMMddHHmmss.
	 */
	private static String getTimePattern(int length) {
		// pattern chosen by the length of the date/time text
		switch ( length ) {
		case 4: return "yyyy";
		case 6: return "yyyyMM";
		case 8: return "yyyyMMdd";
		case 12: return "yyyyMMddHHmm";
		}
		return "yyyyMMddHHmmss";		
	}
}
