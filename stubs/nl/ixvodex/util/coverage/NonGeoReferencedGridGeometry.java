// Stand-in for the host library's grid without coordinates: rows x cols cells numbered row by row, the cell
// centres at their column (x) and row (y) numbers.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;

public class NonGeoReferencedGridGeometry implements Geometry {
    private final int rows;
    private final int cols;

    private NonGeoReferencedGridGeometry(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    public static NonGeoReferencedGridGeometry create(int rows, int cols) {
        return new NonGeoReferencedGridGeometry(rows, cols);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    @Override
    public int size() {
        return rows * cols;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return null;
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
    public String toString() {
        return "grid " + rows + "x" + cols + " without coordinates";
    }

    @Override
    public GeometryType getType() {
        return GeometryType.NON_GEO_REFERENCED_GRID;
    }
}
