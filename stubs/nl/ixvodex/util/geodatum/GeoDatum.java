// Stand-in for the host library's geodetic datum; only WGS 1984 (x = longitude, y = latitude) is needed.
package nl.ixvodex.util.geodatum;

public final class GeoDatum {
    public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984");

    private final String name;

    private GeoDatum(String name) {
        this.name = name;
    }

    public GeoPoint createXYZ(final double x, final double y, final double z) {
        EditableGeoPoint res = createEditablePoint();
        res.setXYZ(x, y, z);
        return res;
    }

    @Override
    public String toString() {
        return name;
    }

    /** WGS 1984 counts in degrees, not in meters. */
    public boolean isUsingMeters() {
        return false;
    }

    public EditableGeoPoint createEditablePoint() {
        return new EditableGeoPoint(this);
    }

    public GeoPointFactory getGeoPointFactory() {
        return new GeoPointFactory(this);
    }

    public String getName() {
        return name;
    }
}
