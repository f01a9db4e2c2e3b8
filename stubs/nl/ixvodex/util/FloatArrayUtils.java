// Stand-in for the host library's FloatArrayUtils.
package nl.ixvodex.util;

public final class FloatArrayUtils {
    public static final float[] EMPTY_ARRAY = new float[0];

    private FloatArrayUtils() {
    }

    /** Ascending means each value is greater than or equal to the one before. */
    public static boolean isAscending(float[] array) {
        for (int i = 1; i < array.length; i++) {
            if (array[i] < array[i - 1]) return false;
        }
        return true;
    }

    public static boolean containsInfinite(float[] array) {
        for (float value : array) {
            if (Float.isInfinite(value)) return true;
        }
        return false;
    }
}
