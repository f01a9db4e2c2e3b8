// Stand-in for the host library's geometry of a coverage: a numbered list of points.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public interface Geometry {
    int size();

    GeoDatum getGeoDatum();

    double getX(int index);

    double getY(int index);

    double getZ(int index);

    /**
     * @return the index of the point nearest to (x, y), or -1 for an empty geometry
     */
    default int indexOfClosestPoint(double x, double y) {
        int res = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0, n = size(); i < n; i++) {
            double dx = getX(i) - x;
            double dy = getY(i) - y;
            double d = dx * dx + dy * dy;
            if (d < best) {
                best = d;
                res = i;
            }
        }
        return res;
    }

    default int indexOfClosestPoint(nl.ixvodex.util.geodatum.GeoPoint point) {
        return indexOfClosestPoint(point.getX(), point.getY());
    }

    /**
     * A geometry that is no grid counts as one row of points.
     */
    default int getRows() {
        return 1;
    }

    default int getCols() {
        return size();
    }

    default int indexOfColRow(int col, int row) {
        return row * getCols() + col;
    }

    default GeometryType getType() {
        return GeometryType.POINTS;
    }

    /** The label of a point, null when the geometry has no labels. */
    default String getLabel(int index) {
        return null;
    }
}
