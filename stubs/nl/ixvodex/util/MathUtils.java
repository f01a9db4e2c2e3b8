// Stand-in for the host library's MathUtils.
package nl.ixvodex.util;

public final class MathUtils {
    private MathUtils() {
    }

    public static boolean almostEquals(double a, double b, double margin) {
        return Math.abs(a - b) <= margin;
    }
}
