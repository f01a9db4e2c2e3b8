// Stand-in for the host's header of a series read from an EA XML file: the EA station and set attributes, and an
// index that tells apart sets with the same header in one file (equals and hashCode include it).
package nl.ixvodex.fews.system.plugin.common;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

public class EaTimeSeriesHeader extends DefaultTimeSeriesHeader {
    private String dataType = null;
    private String region = null;
    private String description = null;
    private int index = 0;

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void incrementIndex() {
        index++;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof EaTimeSeriesHeader && ((EaTimeSeriesHeader) o).index == index;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + index;
    }
}
