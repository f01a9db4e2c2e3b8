// Stand-in for the host's castor class of a time series set: a parameter, a location or a location set, a time
// step id (as TimeStepUtils reads it: "SETS<seconds>", anything else irregular) and the expiry in days (0 when not
// given).
package nl.ixvodex.fews.castor;

public class TimeSeriesSetComplexType {
    private final String parameterId;
    private final String locationId;
    private final String locationSetId;
    private final String timeStepId;
    private final int expiryDays;

    public TimeSeriesSetComplexType(String parameterId, String locationId, String locationSetId, String timeStepId, int expiryDays) {
        this.parameterId = parameterId;
        this.locationId = locationId;
        this.locationSetId = locationSetId;
        this.timeStepId = timeStepId;
        this.expiryDays = expiryDays;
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

    public String getTimeStepId() {
        return timeStepId;
    }

    public int getExpiryDays() {
        return expiryDays;
    }
}
