// Stand-in for the host library's ObjectUtils: object helpers.
package nl.ixvodex.util;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Marks that the caller keeps the given object (e.g. an array) as it is, without a defensive copy.
     */
    public static <T> T unsafe(T object) {
        return object;
    }
}
