// Stand-in for the host library's ObjectUtils.
package nl.ixvodex.util;

import java.util.Objects;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * An unchecked cast to the type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T unsafe(Object object) {
        return (T) object;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * The array itself, without a defensive copy.
     */
    public static <T> T[] unsafe(T[] array) {
        return array;
    }
}
