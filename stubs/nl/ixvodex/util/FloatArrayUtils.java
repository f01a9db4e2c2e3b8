// Stand-in for the host library's float array helpers.
package nl.ixvodex.util;

import java.util.Arrays;

public final class FloatArrayUtils {
    public static final float[] EMPTY_ARRAY = new float[0];

    private FloatArrayUtils() {
    }

    /**
     * NaN is contained in no array: it equals nothing.
     */
    public static boolean contains(float[] array, float value) {
        for (float element : array) {
            if (element == value) return true;
        }
        return false;
    }

    /**
     * A copy of the given length: cut off, or padded with zeros.
     */
    public static float[] resize(float[] array, int length) {
        return Arrays.copyOf(array, length);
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
