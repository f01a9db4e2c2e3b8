// Stand-in for the host library's MathUtils.
package nl.ixvodex.util;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Rounds half up; NaN gives 0.
     */
    public static int round(float value) {
        return Math.round(value);
    }

    public static boolean almostEquals(double a, double b, double margin) {
        return Math.abs(a - b) <= margin;
    }
}
