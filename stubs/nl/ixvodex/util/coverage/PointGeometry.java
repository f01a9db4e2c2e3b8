// Stand-in for the host library's single-point geometry.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public class PointGeometry implements Geometry {
    private final GeoPoint point;

    public PointGeometry(GeoPoint point) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return point.getGeoDatum();
    }

    @Override
    public double getX(int index) {
        return point.getX();
    }

    @Override
    public double getY(int index) {
        return point.getY();
    }

    @Override
    public double getZ(int index) {
        return point.getZ();
    }

    @Override
    public String toString() {
        return "point " + point;
    }
}
