// Stand-in for the host library's MathUtils: small numeric helpers.
package nl.ixvodex.util;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Rounds half up; NaN gives 0.
     * @return the nearest int, halves rounded up
     */
    public static int round(float value) {
        return Math.round(value);
    }

    public static boolean almostEquals(double a, double b, double margin) {
        return Math.abs(a - b) <= margin;
    }
}
