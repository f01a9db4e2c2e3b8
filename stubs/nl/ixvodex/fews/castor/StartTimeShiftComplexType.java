// Stand-in for the host's castor class of a start time shift of a parameter at a location. The relative period is
// text "unit,start[,end]", e.g. "hour,-6" (read by CastorUtils.createRelativePeriodFromCastor).
package nl.ixvodex.fews.castor;

public class StartTimeShiftComplexType {
    private final String parameterId;
    private final String locationId;
    private final String relativePeriod;

    public StartTimeShiftComplexType(String parameterId, String locationId, String relativePeriod) {
        this.parameterId = parameterId;
        this.locationId = locationId;
        this.relativePeriod = relativePeriod;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getRelativePeriod() {
        return relativePeriod;
    }
}
