// Stand-in for the host library's Box: an immutable pair.
package nl.ixvodex.util;

public final class Box<T0, T1> {
    private final T0 object0;
    private final T1 object1;

    public Box(T0 object0, T1 object1) {
        this.object0 = object0;
        this.object1 = object1;
    }

    public T0 getObject0() {
        return object0;
    }

    public T1 getObject1() {
        return object1;
    }
}
