// Stand-in for the host library's rectangular grid with cells of differing widths and heights: cells numbered row
// by row from the first (north-west) cell, x growing with the column, y falling with the row.
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;

public class RectangularGridGeometry implements Geometry {
    private final GeoDatum geoDatum;
    private final double[] xs;
    private final double[] ys;

    /**
     * The cell heights (z), bottoms, tops and the last argument are not read by anyone here.
     */
    public RectangularGridGeometry(GeoDatum geoDatum, GeoPoint firstCellCenter, double[] rowHeights, double[] columnWidths,
                                   double[] zs, double[] bottoms, double[] tops, double[] thicknesses) {
        this.geoDatum = geoDatum;
        xs = new double[columnWidths.length];
        ys = new double[rowHeights.length];
        for (int i = 0; i < xs.length; i++) xs[i] = i == 0 ? firstCellCenter.getX() : xs[i - 1] + (columnWidths[i - 1] + columnWidths[i]) / 2;
        for (int i = 0; i < ys.length; i++) ys[i] = i == 0 ? firstCellCenter.getY() : ys[i - 1] - (rowHeights[i - 1] + rowHeights[i]) / 2;
    }

    @Override
    public int getRows() {
        return ys.length;
    }

    @Override
    public int getCols() {
        return xs.length;
    }

    @Override
    public int size() {
        return xs.length * ys.length;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public double getX(int index) {
        return xs[index % xs.length];
    }

    @Override
    public double getY(int index) {
        return ys[index / xs.length];
    }

    @Override
    public double getZ(int index) {
        return Double.NaN;
    }

    @Override
    public String toString() {
        return "rectangular grid " + ys.length + "x" + xs.length + " x " + Arrays.toString(xs) + " y " + Arrays.toString(ys);
    }
}
