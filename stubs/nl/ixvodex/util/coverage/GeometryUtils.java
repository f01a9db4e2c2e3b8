// Stand-in for the host library's GeometryUtils.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoPoint;

public final class GeometryUtils {
    private GeometryUtils() {
    }

    public static GeoPoint getPoint(Geometry geometry, int index) {
        return geometry.getGeoDatum().createXYZ(geometry.getX(index), geometry.getY(index), geometry.getZ(index));
    }
}
