// Stand-in for the host library's factory of points in one geodetic datum.
package nl.ixvodex.util.geodatum;

public class GeoPointFactory {
    private final GeoDatum geoDatum;

    GeoPointFactory(GeoDatum geoDatum) {
        this.geoDatum = geoDatum;
    }

    public EditableGeoPoint create() {
        return new EditableGeoPoint(geoDatum);
    }
}
