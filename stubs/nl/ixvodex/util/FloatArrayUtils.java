// Stand-in for the host library's float array helpers.
package nl.ixvodex.util;

public final class FloatArrayUtils {
    public static final float[] EMPTY_ARRAY = new float[0];

    private FloatArrayUtils() {
    }
}
