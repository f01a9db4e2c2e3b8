// Stand-in for the host library's CompoundKey: a map key made of two objects, equal when both parts are equal.
package nl.ixvodex.util;

import java.util.Objects;

public final class CompoundKey<A, B> {
    private final A first;
    private final B second;

    public CompoundKey(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundKey)) return false;
        CompoundKey<?, ?> other = (CompoundKey<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
