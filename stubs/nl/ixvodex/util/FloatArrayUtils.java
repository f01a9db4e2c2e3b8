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
}
