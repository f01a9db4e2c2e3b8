// Stand-in for the host library's point in a geodetic datum.
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.coverage.Geometry;

public interface GeoPoint extends Geometry {
    GeoDatum getGeoDatum();

    double getX();

    double getY();

    double getZ();

    /**
     * A point is also a geometry of one point (a spectrum's location is handed to setGeometry as a point).
     */
    @Override
    default int size() {
        return 1;
    }

    @Override
    default double getX(int index) {
        return getX();
    }

    @Override
    default double getY(int index) {
        return getY();
    }

    @Override
    default double getZ(int index) {
        return getZ();
    }
}
