// Stand-in for the host library's Box: an immutable pair of two objects.
package nl.ixvodex.util;

public class Box<S, T> {
    private final S object0;
    private final T object1;

    public Box(S object0, T object1) {
        this.object0 = object0;
        this.object1 = object1;
    }

    public S getObject0() {
        return object0;
    }

    public T getObject1() {
        return object1;
    }
}
