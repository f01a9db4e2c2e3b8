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

    /**
     * @return a new array of the same component type with the length elements from offset on
     */
    public static <T> T[] copyOfRange(T[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    /**
     * @return the index of the first element equal to the object, or -1
     */
    public static int indexOf(Object[] array, Object object) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], object)) return i;
        }
        return -1;
    }
}
