// Stand-in for the host library's grid without coordinates: rows x columns cells, x the column and y the row number
// counted from the first (top) row.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

public class NonGeoReferencedGridGeometry implements Geometry {
    private final int rows;
    private final int cols;

    public NonGeoReferencedGridGeometry(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    @Override
    public int size() {
        return rows * cols;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    @Override
    public double getX(int index) {
        return index % cols;
    }

    @Override
    public double getY(int index) {
        return index / cols;
    }

    @Override
    public double getZ(int index) {
        return Double.NaN;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public int getCols() {
        return cols;
    }

    @Override
    public GeometryType getType() {
        return GeometryType.NON_GEO_REFERENCED_GRID;
    }

    @Override
    public String toString() {
        return "grid " + rows + "x" + cols + " without coordinates";
    }
}
