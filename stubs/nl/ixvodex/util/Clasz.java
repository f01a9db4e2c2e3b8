// Stand-in for the host library's Clasz: shared empty arrays and array growing per element type.
package nl.ixvodex.util;

import java.lang.reflect.Array;

public final class Clasz<A> {
    public static final Clasz<byte[]> bytes = new Clasz<>(byte.class);
    public static final Clasz<float[]> floats = new Clasz<>(float.class);
    public static final Clasz<float[][]> floatArrays = new Clasz<>(float[].class);

    private final Class<?> componentType;
    private final A emptyArray;

    @SuppressWarnings("unchecked")
    private Clasz(Class<?> componentType) {
        this.componentType = componentType;
        this.emptyArray = (A) Array.newInstance(componentType, 0);
    }

    public A emptyArray() {
        return emptyArray;
    }

    /**
     * @return the array itself when it holds at least minLength elements, else a longer copy
     */
    @SuppressWarnings("unchecked")
    public A ensureCapacity(A array, int minLength) {
        int length = Array.getLength(array);
        if (length >= minLength) return array;
        A res = (A) Array.newInstance(componentType, Math.max(minLength, length * 3 / 2));
        System.arraycopy(array, 0, res, 0, length);
        return res;
    }
}
