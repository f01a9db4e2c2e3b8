// Stand-in for the host library's GridUtils.
package nl.ixvodex.util.coverage;

public final class GridUtils {
    private GridUtils() {
    }

    /** Reverses the order of the rows of the grid values in place: the last row becomes the first. */
    public static void reverseOrderRows(float[] values, Geometry geometry) {
        int rows = geometry.getRows();
        int cols = geometry.getCols();
        float[] row = new float[cols];
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            System.arraycopy(values, top * cols, row, 0, cols);
            System.arraycopy(values, bottom * cols, values, top * cols, cols);
            System.arraycopy(row, 0, values, bottom * cols, cols);
        }
    }
}
