// Stand-in for the host library's EditableGeoPoint: a point in a datum whose coordinates can be set
// (x = longitude, y = latitude for WGS 1984).
package nl.ixvodex.util.geodatum;

public final class EditableGeoPoint implements GeoPoint {
    private final GeoDatum geoDatum;
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double z = Double.NaN;

    EditableGeoPoint(GeoDatum geoDatum) {
        this.geoDatum = geoDatum;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setLatLongZ(double latitude, double longitude, double z) {
        setXYZ(longitude, latitude, z);
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

    public double getLatitude() {
        return y;
    }

    public double getLongitude() {
        return x;
    }
}
