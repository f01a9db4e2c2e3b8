// Stands in for the wmoBufr decoder's BufrMessage (served by no registry): one decoded BUFR subset, as read by
// netcdf-java. Its parameters are the element descriptors of classes 10 to 30 (the observed quantities), named
// by the WMO table B; its values are those of all these elements in the order of the data, so a replicated
// sequence of parameters gives one step after the other. The location is the WMO block and station number
// (5 digits), else the station name or ICAO id; the time is the subset's observation date and time; the time
// increment that of the first time increment element (0 04 013 to 016).
package wmoBufr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.ArrayStructure;
import ucar.ma2.DataType;
import ucar.ma2.StructureData;
import ucar.ma2.StructureDataIterator;
import ucar.ma2.StructureMembers;
import ucar.nc2.Attribute;
import ucar.nc2.Structure;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

public class BufrMessage {
    private static final long[] TIME_INCREMENT_MILLIS = {86400000L, 3600000L, 60000L, 1000L};

    private final List<String> parameters = new ArrayList<>();
    private final List<String> units = new ArrayList<>();
    private final List<Float> values = new ArrayList<>();
    private int blockNumber = -1;
    private int stationNumber = -1;
    private String stationName = null;
    private long headerDateTime = Long.MIN_VALUE;
    private long timeIncrement = 0;
    private boolean timeIncrementRead = false;

    BufrMessage(Structure structure, StructureData data) throws IOException {
        read(structure, data);
        if (headerDateTime == Long.MIN_VALUE) throw new IOException("BUFR subset without date and time");
    }

    private void read(Structure structure, StructureData data) throws IOException {
        for (StructureMembers.Member member : data.getMembers()) {
            Variable variable = structure.findVariable(member.getName());
            if (member.getDataType() == DataType.SEQUENCE || member.getDataType() == DataType.STRUCTURE) {
                ArrayStructure rows = member.getDataType() == DataType.SEQUENCE ? data.getArraySequence(member) : data.getArrayStructure(member);
                StructureDataIterator iterator = rows.getStructureDataIterator();
                while (iterator.hasNext()) read((Structure) variable, iterator.next());
                continue;
            }
            if (member.getName().equals("time") && member.getUnitsString() != null) {
                headerDateTime = toMillis(member.getUnitsString(), data.getArray(member).getDouble(0));
                continue;
            }
            Attribute descriptor = variable.findAttribute("BUFR:TableB_descriptor");
            if (descriptor == null) continue;
            String[] fxy = descriptor.getStringValue().split("-");
            int x = Integer.parseInt(fxy[1]);
            int y = Integer.parseInt(fxy[2]);
            if (x == 1 && (y == 15 || y == 18 || y == 63) && stationName == null && member.getDataType() == DataType.CHAR) {
                String name = data.getScalarString(member).trim();
                // a missing string has all bits set (decoded as U+FFFD)
                if (!name.isEmpty() && name.chars().anyMatch(c -> c != 0xFF && c != 0xFFFD)) stationName = name;
                continue;
            }
            if (member.getDataType() == DataType.CHAR) continue;
            double value = getValue(variable, data.getArray(member));
            if (x == 1 && y == 1 && !Double.isNaN(value)) blockNumber = (int) value;
            if (x == 1 && y == 2 && !Double.isNaN(value)) stationNumber = (int) value;
            if (x == 4 && y >= 13 && y <= 16 && !timeIncrementRead && !Double.isNaN(value)) {
                timeIncrement = (long) (value * TIME_INCREMENT_MILLIS[y - 13]);
                timeIncrementRead = true;
            }
            if (x < 10 || x > 30) continue;
            String name = variable.getShortName();
            if (!parameters.contains(name)) {
                parameters.add(name);
                units.add(variable.getUnitsString());
            }
            values.add((float) value);
        }
    }

    private static long toMillis(String unitsString, double value) throws IOException {
        try {
            return new DateUnit(unitsString).makeDate(value).getTime();
        } catch (Exception e) {
            throw new IOException("BUFR time unit " + unitsString + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the value of a scalar element: its packed number scaled and offset as the variable says, NaN for
     * the missing value
     */
    private static double getValue(Variable variable, Array array) {
        double raw;
        boolean unsigned = variable.isUnsigned();
        if (array.getElementType() == byte.class) raw = unsigned ? DataType.unsignedByteToShort(array.getByte(0)) : array.getByte(0);
        else if (array.getElementType() == short.class) raw = unsigned ? DataType.unsignedShortToInt(array.getShort(0)) : array.getShort(0);
        else if (array.getElementType() == int.class) raw = unsigned ? DataType.unsignedIntToLong(array.getInt(0)) : array.getInt(0);
        else raw = array.getDouble(0);
        // BUFR's missing value: all bits of the element set
        Attribute bitWidth = variable.findAttribute("BUFR:bitWidth");
        if (bitWidth != null && bitWidth.getNumericValue().intValue() < 63 && raw == (1L << bitWidth.getNumericValue().intValue()) - 1) return Double.NaN;
        Attribute scale = variable.findAttribute("scale_factor");
        Attribute offset = variable.findAttribute("add_offset");
        return raw * (scale == null ? 1 : scale.getNumericValue().doubleValue()) + (offset == null ? 0 : offset.getNumericValue().doubleValue());
    }

    public String[] getParameters() {
        return parameters.toArray(new String[0]);
    }

    public String[] getUnits() {
        return units.toArray(new String[0]);
    }

    public String getLocation() {
        if (blockNumber >= 0 && stationNumber >= 0) return String.format("%02d%03d", blockNumber, stationNumber);
        return stationName == null ? "" : stationName;
    }

    public long getHeaderDateTime() {
        return headerDateTime;
    }

    public long getTimeIncrement() {
        return timeIncrement;
    }

    public float[] getValues() {
        float[] res = new float[values.size()];
        for (int i = 0; i < res.length; i++) res[i] = values.get(i);
        return res;
    }
}
