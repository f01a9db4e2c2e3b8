// Stand-in for the host library's Clasz: array helpers per element type; A is the array type.
package nl.ixvodex.util;

import java.lang.reflect.Array;

public final class Clasz<A> {
    public static final Clasz<float[]> floats = new Clasz<>(float.class);

    private final A emptyArray;

    @SuppressWarnings("unchecked")
    private Clasz(Class<?> componentType) {
        emptyArray = (A) Array.newInstance(componentType, 0);
    }

    public A emptyArray() {
        return emptyArray;
    }
}
