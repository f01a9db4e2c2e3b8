// Stands in for hdf-java's ScalarDS (org.hdfgroup:hdf-java 2.6.1): a data set of numbers of an HDF5 file, its
// values read through netcdf-java.
package ncsa.hdf.object;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.nc2.Variable;

public class ScalarDS extends HObject {
    private final Variable variable;

    public ScalarDS(String fullName, List<Attribute> metadata, Variable variable) {
        super(fullName, metadata);
        this.variable = variable;
    }

    /**
     * @return the values as bytes, element by element in the order of the data set, each in little-endian
     * byte order (the order of the files the parsers read)
     */
    public byte[] readBytes() throws IOException {
        Array array = variable.read();
        DataType type = variable.getDataType();
        ByteBuffer buffer = ByteBuffer.allocate((int) array.getSize() * type.getSize()).order(ByteOrder.LITTLE_ENDIAN);
        IndexIterator iterator = array.getIndexIterator();
        while (iterator.hasNext()) {
            if (type == DataType.FLOAT) buffer.putFloat(iterator.getFloatNext());
            else if (type == DataType.DOUBLE) buffer.putDouble(iterator.getDoubleNext());
            else if (type == DataType.LONG) buffer.putLong(iterator.getLongNext());
            else if (type == DataType.INT) buffer.putInt(iterator.getIntNext());
            else if (type == DataType.SHORT) buffer.putShort(iterator.getShortNext());
            else if (type == DataType.BYTE) buffer.put(iterator.getByteNext());
            else throw new IOException(getFullName() + ": no numbers but " + type);
        }
        return buffer.array();
    }
}
