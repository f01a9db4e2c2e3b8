// Stand-in for the host's external (file side) ids of a series to look up in an id map; an id not set matches any.
package nl.ixvodex.fews.system.data.config.idmap;

public class ExternalId {
    private String locationId = null;
    private String parameterId = null;

    public void clear() {
        locationId = null;
        parameterId = null;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getParameterId() {
        return parameterId;
    }

    public void setParameterId(String parameterId) {
        this.parameterId = parameterId;
    }
}
