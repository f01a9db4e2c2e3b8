// Stand-in for the host library's MathUtils: small numeric helpers.
package nl.ixvodex.util;

public final class MathUtils {
    private MathUtils() {
    }

    /**
     * @return the nearest int, halves rounded up
     */
    public static int round(float value) {
        return Math.round(value);
    }
}
