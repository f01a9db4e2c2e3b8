// Stand-in for the host library's FloatArrayUtils.
package nl.ixvodex.util;

import java.util.Arrays;

public final class FloatArrayUtils {
    private FloatArrayUtils() {
    }

    /**
     * A copy of the given length: cut off, or padded with zeros.
     */
    public static float[] resize(float[] array, int length) {
        return Arrays.copyOf(array, length);
    }
}
