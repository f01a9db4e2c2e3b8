// Stands in for jgrib's GribRecord (net.sourceforge.jgrib, served by no registry): one GRIB1 record of a
// GribFile; its values are decoded by ucar.grib.grib1.Grib1Data (edu.ucar:grib) when asked for.
package net.sourceforge.jgrib;

import java.io.IOException;

import ucar.grib.grib1.Grib1Data;
import ucar.grib.grib1.Grib1Record;
import ucar.unidata.io.RandomAccessFile;

public class GribRecord {
    private final RandomAccessFile file;
    private final Grib1Record record;
    private final GribRecordPDS pds;
    private final GribRecordGDS gds;

    GribRecord(RandomAccessFile file, Grib1Record record, GribRecordGDS gds) {
        this.file = file;
        this.record = record;
        this.pds = new GribRecordPDS(record.getPDS());
        this.gds = gds;
    }

    String getType() {
        return String.valueOf(pds.getParameterNumber());
    }

    public GribRecordPDS getPDS() {
        return pds;
    }

    public GribRecordGDS getGDS() {
        return gds;
    }

    /**
     * @return the unit of the parameter in the GRIB1 parameter table of the record
     */
    public String getUnit() {
        return record.getPDS().getUnit();
    }

    /**
     * @return the values in the order of the file (its scanning mode), missing values (bit map) as NaN
     */
    public float[] getValues() throws IOException {
        // the data offset is the start of the section after the grid definition section
        long dataOffset = record.getDataOffset();
        return new Grib1Data(file).getData(dataOffset - gds.getLength(), dataOffset, record.getPDS().getDecimalScale(), record.getPDS().bmsExists());
    }

    /**
     * Nothing is held between calls of getValues.
     */
    public void dispose() {
    }

    /**
     * @return the value resolution of the packing: 2^E / 10^D (E the binary scale factor of the binary data
     * section, D the decimal scale factor of the PDS)
     */
    public float getScale() throws IOException {
        long offset = record.getDataOffset();
        if (record.getPDS().bmsExists()) {
            file.seek(offset);
            offset += uint3();
        }
        file.seek(offset + 4);
        int high = file.read();
        int binaryScale = ((high & 0x7F) << 8) | file.read();
        if ((high & 0x80) != 0) binaryScale = -binaryScale;
        return (float) (Math.pow(2, binaryScale) / Math.pow(10, record.getPDS().getDecimalScale()));
    }

    private int uint3() throws IOException {
        return (file.read() << 16) | (file.read() << 8) | file.read();
    }
}
