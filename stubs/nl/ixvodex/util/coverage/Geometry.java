// Stand-in for the host library's geometry of a coverage: a numbered list of points.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.GeoDatum;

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

    /** Rows of a grid; a geometry that is no grid counts as one column of all its points. */
    default int getRows() {
        return size();
    }

    default int getCols() {
        return 1;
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

    default int indexOfClosestPoint(GeoPoint point) {
        return indexOfClosestPoint(point.getX(), point.getY());
    }
}
