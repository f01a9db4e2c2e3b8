// Stand-in for the host library's changeable point in a geodetic datum.
package nl.ixvodex.util.geodatum;

public class EditableGeoPoint implements GeoPoint {
    private final GeoDatum geoDatum;
    private double x = Double.NaN;
    private double y = Double.NaN;
    private double z = Double.NaN;

    public EditableGeoPoint(GeoDatum geoDatum) {
        this.geoDatum = geoDatum;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
