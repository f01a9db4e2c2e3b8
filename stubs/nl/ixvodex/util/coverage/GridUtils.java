// Stand-in for the host library's grid helpers.
package nl.ixvodex.util.coverage;

public final class GridUtils {
    private GridUtils() {
    }

    /**
     * Reverses the order of the rows of a grid's values (row by row, as many rows as the grid geometry has), in
     * place: the last row comes first.
     */
    public static void reverseOrderRows(float[] values, Geometry geometry) {
        int rows = geometry instanceof RegularGridGeometry ? ((RegularGridGeometry) geometry).getRows() : ((NonGeoReferencedGridGeometry) geometry).getRows();
        int cols = values.length / rows;
        float[] row = new float[cols];
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            System.arraycopy(values, top * cols, row, 0, cols);
            System.arraycopy(values, bottom * cols, values, top * cols, cols);
            System.arraycopy(row, 0, values, bottom * cols, cols);
        }
    }
}
