// Stand-in for the host library's Clasz: array helpers per array type (A is the array type, e.g. String[]).
package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Collection;

public final class Clasz<A> {
    public static final Clasz<String[]> strings = new Clasz<>(String.class);

    private final Class<?> componentType;

    public Clasz(Class<?> componentType) {
        this.componentType = componentType;
    }

    /**
     * A new array holding the elements of the collection in its order.
     */
    @SuppressWarnings("unchecked")
    public A newArrayFrom(Collection<?> collection) {
        Object res = Array.newInstance(componentType, collection.size());
        int i = 0;
        for (Object element : collection) Array.set(res, i++, element);
        return (A) res;
    }

    /**
     * A copy of the array; null stays null.
     */
    @SuppressWarnings("unchecked")
    public A copyOfArray(A array) {
        if (array == null) return null;
        int length = Array.getLength(array);
        Object res = Array.newInstance(componentType, length);
        System.arraycopy(array, 0, res, 0, length);
        return (A) res;
    }
}
