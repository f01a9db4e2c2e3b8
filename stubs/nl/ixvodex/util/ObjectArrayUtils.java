// Stand-in for the host library's ObjectArrayUtils: helpers on object arrays.
package nl.ixvodex.util;

import java.util.Arrays;
import java.util.Objects;

public final class ObjectArrayUtils {
    private ObjectArrayUtils() {
    }

    /**
     * @return an array of the same component type without the null elements
     */
    public static <T> T[] removeNull(T[] array) {
        return Arrays.stream(array).filter(Objects::nonNull).toArray(n -> Arrays.copyOf(array, n));
    }
}
