// Stand-in for the host library's ObjectUtils.
package nl.ixvodex.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * The array itself, without a defensive copy.
     */
    public static <T> T[] unsafe(T[] array) {
        return array;
    }
}
