// Stand-in for the host library's GridUtils: helpers on the values of a grid coverage.
package nl.ixvodex.util.coverage;

public final class GridUtils {
    private GridUtils() {
    }

    /**
     * Reverses the order of the rows of the grid values in place (first row becomes last), e.g. to turn values
     * written from the south-west corner into the north-west first order of the geometry.
     */
    public static void reverseOrderRows(float[] values, Geometry geometry) {
        int rows;
        int cols;
        if (geometry instanceof RegularGridGeometry) {
            rows = ((RegularGridGeometry) geometry).getRows();
            cols = ((RegularGridGeometry) geometry).getCols();
        } else if (geometry instanceof NonGeoReferencedGridGeometry) {
            rows = ((NonGeoReferencedGridGeometry) geometry).getRows();
            cols = ((NonGeoReferencedGridGeometry) geometry).getCols();
        } else {
            throw new IllegalArgumentException("Geometry is no grid: " + geometry);
        }
        if (values.length != rows * cols) throw new IllegalArgumentException("values.length " + values.length + " != grid size " + rows * cols);
        float[] row = new float[cols];
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            System.arraycopy(values, top * cols, row, 0, cols);
            System.arraycopy(values, bottom * cols, values, top * cols, cols);
            System.arraycopy(row, 0, values, bottom * cols, cols);
        }
    }
}
