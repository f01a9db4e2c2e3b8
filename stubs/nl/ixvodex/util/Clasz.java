// Stand-in for the host library's Clasz: array helpers for one component type (Clasz.bytes for byte[], ...).
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Collection;

public final class Clasz<A> {
    public static final Clasz<byte[]> bytes = new Clasz<>(byte.class);
    public static final Clasz<char[]> chars = new Clasz<>(char.class);
    public static final Clasz<float[]> floats = new Clasz<>(float.class);
    public static final Clasz<float[][]> floatArrays = new Clasz<>(float[].class);
    public static final Clasz<String[]> strings = new Clasz<>(String.class);

    private final Class<?> componentType;
    private final A emptyArray;

    @SuppressWarnings("unchecked")
    private Clasz(Class<?> componentType) {
        this.componentType = componentType;
        emptyArray = (A) Array.newInstance(componentType, 0);
    }

    /**
     * Helpers for arrays of the given (object) type.
     */
    public static <T> Clasz<T[]> get(Class<T> componentType) {
        return new Clasz<>(componentType);
    }

    public A emptyArray() {
        return emptyArray;
    }

    @SuppressWarnings("unchecked")
    public A newArray(int length) {
        return (A) Array.newInstance(componentType, length);
    }

    /**
     * A copy of the array, of the same component type; null stays null.
     */
    public A copyOfArray(A array) {
        if (array == null) return null;
        return copyOfArrayRange(array, 0, Array.getLength(array));
    }

    /**
     * A copy of length elements from the offset.
     */
    public A copyOfArrayRange(A array, int offset, int length) {
        A res = newArray(length);
        System.arraycopy(array, offset, res, 0, length);
        return res;
    }

    /**
     * The array itself when it holds at least the capacity, else a larger copy with the same first elements.
     */
    public A ensureCapacity(A array, int capacity) {
        int length = Array.getLength(array);
        if (length >= capacity) return array;
        A res = newArray(Math.max(capacity, length * 2));
        System.arraycopy(array, 0, res, 0, length);
        return res;
    }

    @SuppressWarnings("unchecked")
    public A newArrayFrom(Collection<?> collection) {
        return (A) collection.toArray((Object[]) newArray(collection.size()));
    }
}
