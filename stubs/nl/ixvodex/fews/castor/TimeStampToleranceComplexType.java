// Stand-in for the host's castor class of a time stamp tolerance: unit count times time unit, for a parameter at a
// location or at each location of a location set.
package nl.ixvodex.fews.castor;

public class TimeStampToleranceComplexType {
    private final String parameterId;
    private final String locationId;
    private final String locationSetId;
    private final String timeUnit;
    private final int unitCount;

    public TimeStampToleranceComplexType(String parameterId, String locationId, String locationSetId, String timeUnit, int unitCount) {
        this.parameterId = parameterId;
        this.locationId = locationId;
        this.locationSetId = locationSetId;
        this.timeUnit = timeUnit;
        this.unitCount = unitCount;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getLocationSetId() {
        return locationSetId;
    }

    /**
     * The unit's name, e.g. "minute".
     */
    public String getTimeUnit() {
        return timeUnit;
    }

    public int getUnitCount() {
        return unitCount;
    }
}
