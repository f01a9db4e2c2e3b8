// Stand-in for the host library's point in WGS 1984, made from latitude and longitude (x = longitude,
// y = latitude).
package nl.ixvodex.util.geodatum;

public class Wgs1984Point implements GeoPoint {
    private final double latitude;
    private final double longitude;

    public Wgs1984Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    @Override
    public double getX() {
        return longitude;
    }

    @Override
    public double getY() {
        return latitude;
    }

    @Override
    public double getZ() {
        return 0;
    }

    @Override
    public String toString() {
        return "(" + longitude + ", " + latitude + ", 0.0)";
    }
}
