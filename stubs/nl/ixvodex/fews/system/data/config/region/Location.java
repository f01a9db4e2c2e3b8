// Stand-in for the host's location of the region configuration: an id and a point whose z is the location's height
// (the same at every time in the stand-in).
package nl.ixvodex.fews.system.data.config.region;

import nl.ixvodex.util.geodatum.GeoPoint;

public class Location {
    private final String id;
    private final GeoPoint geoPoint;

    public Location(String id, GeoPoint geoPoint) {
        this.id = id;
        this.geoPoint = geoPoint;
    }

    public String getId() {
        return id;
    }

    public GeoPoint getGeoPoint(long time) {
        return geoPoint;
    }

    @Override
    public String toString() {
        return id;
    }
}
