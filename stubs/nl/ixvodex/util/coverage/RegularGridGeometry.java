// Stand-in for the host library's regular grid: cells numbered row by row from the first (north-west) cell,
// x growing with the column, y falling with the row.
package nl.ixvodex.util.coverage;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public class RegularGridGeometry implements Geometry {
    private final GeoDatum geoDatum;
    private final double firstX;
    private final double firstY;
    private final double cellWidth;
    private final double cellHeight;
    private final int rows;
    private final int cols;

    private RegularGridGeometry(GeoDatum geoDatum, double firstX, double firstY, double cellWidth, double cellHeight, int rows, int cols) {
        this.geoDatum = geoDatum;
        this.firstX = firstX;
        this.firstY = firstY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.rows = rows;
        this.cols = cols;
    }

    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint firstCellCenter, double cellWidth, double cellHeight, int rows, int cols) {
        return new RegularGridGeometry(geoDatum, firstCellCenter.getX(), firstCellCenter.getY(), cellWidth, cellHeight, rows, cols);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getCellHeight() {
        return cellHeight;
    }

    public int indexOfColRow(int col, int row) {
        return row * cols + col;
    }

    @Override
    public int size() {
        return rows * cols;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public double getX(int index) {
        return firstX + (index % cols) * cellWidth;
    }

    @Override
    public double getY(int index) {
        return firstY - (index / cols) * cellHeight;
    }

    @Override
    public double getZ(int index) {
        return Double.NaN;
    }

    @Override
    public String toString() {
        return "grid " + rows + "x" + cols + " from (" + firstX + ", " + firstY + ") step " + cellWidth + "x" + cellHeight;
    }

    /**
     * The cell heights (z), bottoms, tops and the last argument are not read by anyone here.
     */
    public static RegularGridGeometry create(GeoDatum geoDatum, GeoPoint firstCellCenter, double cellWidth, double cellHeight, int rows, int cols,
                                             double[] zs, double[] bottoms, double[] tops, double[] thicknesses) {
        return create(geoDatum, firstCellCenter, cellWidth, cellHeight, rows, cols);
    }

    /**
     * @return the index of the cell that holds the point, or -1 if the point lies outside the grid
     */
    @Override
    public int indexOfClosestPoint(GeoPoint point) {
        long col = Math.round((point.getX() - firstX) / cellWidth);
        long row = Math.round((firstY - point.getY()) / cellHeight);
        if (col < 0 || col >= cols || row < 0 || row >= rows) return -1;
        return indexOfColRow((int) col, (int) row);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.REGULAR_GRID;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegularGridGeometry)) return false;
        RegularGridGeometry g = (RegularGridGeometry) o;
        return g.geoDatum == geoDatum && g.firstX == firstX && g.firstY == firstY && g.cellWidth == cellWidth
                && g.cellHeight == cellHeight && g.rows == rows && g.cols == cols;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(firstX, firstY, cellWidth, cellHeight, rows, cols);
    }
}
