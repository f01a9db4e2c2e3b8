/*
 * Reads the header of an IPF body from a line reader: a record count line, a field count line, one
 * name line per field, then a "column,extension" line naming which column holds additional-file
 * names. Create also finds the X, Y, Z and location-id columns by field name and rejects files
 * that have neither X and Y nor a location id. Column indexes are 0-based and -1 means absent.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;

/**
 * Stores the IPF body header info: number of records, the field names and the additional file column and extension.
 */
public class IPFHeader {

	public static final String X_COORDINATE_FIELD = "X-COORDINATE";
	public static final String Y_COORDINATE_FIELD = "Y-COORDINATE";
	public static final String Z_COORDINATE_FIELD = "Z-COORDINATE";
	public static final String LOCATION_ID_FIELD = "LOCATION-ID";

	private int numberOfRecords;
	private int numberOfFields;
	private IPFField[] fields;
	private int additionalFileColumn;
	private String additionalFileExtension;
    private int xColumn;
    private int yColumn;
    private int zColumn;
    private int locationIDColumn;
	
	private IPFHeader() {}
	
	/**
	 * The reads follow a fixed line order; a non-numeric count throws NumberFormatException.
	 */
	public static IPFHeader Create(LineReader reader) throws IOException, IllegalArgumentException {
		IPFHeader header = new IPFHeader();
		header.numberOfRecords = Integer.parseInt(reader.readLine());
		header.numberOfFields = Integer.parseInt(reader.readLine());
		header.fields = new IPFField[header.getNumberOfFields()];
		for(int i = 0; i < header.getNumberOfFields(); i ++) {
			// Body header lines carry only names, so every field gets NaN as its missing value.
			header.fields[i] = new IPFField(i, reader.readLine(), Float.NaN);
		}
        header.determineColumns();

		// Example: "3,txt" gives column index 2 and extension "txt"; a line with no comma or with
		// two commas throws.
		String[] additionalFileLine = reader.readLine().split(",");
		if (additionalFileLine.length != 2) {
			throw new IllegalArgumentException(
				"Addition file line should be of form [integer],[extension], @ line " + reader.getLineNumber() +
					", but it is " + reader.getCurrentLine());
		}
		// The file's 1-based number becomes 0-based; "0" gives -1, so areAdditionalFilesUsed
		// returns false.
		header.additionalFileColumn = Integer.parseInt(additionalFileLine[0]) - 1; 		// 0 based
		header.additionalFileExtension = additionalFileLine[1];
		return header;
	}

    private void determineColumns() {
        xColumn = getIndexFromField(X_COORDINATE_FIELD);
        yColumn = getIndexFromField(Y_COORDINATE_FIELD);
        zColumn = getIndexFromField(Z_COORDINATE_FIELD);
        locationIDColumn = getIndexFromField(LOCATION_ID_FIELD);

        // an IPF file must have, AT LEAST, (1) an X and Y column, or (2) a location-ID column.
        boolean hasXY = hasXColumn() && hasYColumn();
        // Throws IllegalStateException here, not the IllegalArgumentException declared on Create.
        if(!hasXY && !hasLocationIDColumn()) {
            throw new IllegalStateException(
                "An IPF file must have (1) an X-COORDINATE and Y-COORDINATE column, AND/OR (2) a LOCATION-ID column. " +
                    "This file has neither.");
        }
    }


	/**
	 * Returns -1 when no field has that name; the has*Column methods test for an index of at least
	 * 0.
	 */
	private int getIndexFromField(String fieldName) {
		final IPFField field = getField(fieldName);
		return field == null ? -1 : field.index;
	}

	public boolean areAdditionalFilesUsed() {
		return additionalFileColumn > -1;
	}
	
	public int getNumberOfRecords() {
		return numberOfRecords;
	}
	
	public int getNumberOfFields() {
		return numberOfFields;
	}
	
	public int getAdditionalFileColumn() {
		return additionalFileColumn;
	}
	
	public String getAdditionalFileExtension() {
		return additionalFileExtension;
	}
	
	public IPFField getField(int index) {
		return IPFUtils.getField(fields, index);
	}
	
	public IPFField getField(String name) {
		return IPFUtils.getField(fields, name);
	}
	
	/**
	 * Example: with column 2 holding "well1" and extension "txt", this returns "well1.txt"; only
	 * meaningful when areAdditionalFilesUsed is true.
	 */
	public String getAdditionalFile(String[] items) {
		return items[getAdditionalFileColumn()] + "." + getAdditionalFileExtension();
	}

    public int getXColumnIndex() {
        return xColumn;
    }

    public int getYColumnIndex() {
        return yColumn;
    }

    public int getZColumnIndex() {
        return zColumn;
    }

    public int getLocationIDColumnIndex() {
        return locationIDColumn;
    }

    public boolean hasLocationIDColumn() {
        return getLocationIDColumnIndex() >= 0;
    }

    public boolean hasXColumn() {
        return getXColumnIndex() >= 0;
    }

    public boolean hasYColumn() {
        return getYColumnIndex() >= 0;
    }

    public boolean hasZColumn() {
        return getZColumnIndex() >= 0;
    }

}
