// Stands in for jgrib's GribPDSLevel (net.sourceforge.jgrib, served by no registry): the level of a GRIB1
// record, its type (GRIB1 table 3) and its (first) value.
package net.sourceforge.jgrib;

import java.util.Objects;

public class GribPDSLevel {
    private final int index;
    private final String name;
    private final String units;
    private final float level;

    GribPDSLevel(int index, String name, String units, float level) {
        this.index = index;
        this.name = name;
        this.units = units;
        this.level = level;
    }

    /**
     * @return the level type, GRIB1 table 3
     */
    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getUnits() {
        return units;
    }

    public float getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GribPDSLevel)) return false;
        GribPDSLevel other = (GribPDSLevel) o;
        return index == other.index && Float.compare(level, other.level) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, level);
    }
}
