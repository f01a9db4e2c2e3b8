// Stand-in for the host library's AutoCloseableWrapper: lets try-with-resources close any object.
package nl.ixvodex.util.io;

import java.util.function.Consumer;

public final class AutoCloseableWrapper<T> implements AutoCloseable {
    private final T object;
    private final Consumer<T> closer;

    private AutoCloseableWrapper(T object, Consumer<T> closer) {
        this.object = object;
        this.closer = closer;
    }

    public static <T> AutoCloseableWrapper<T> autoClose(T object, Consumer<T> closer) {
        return new AutoCloseableWrapper<>(object, closer);
    }

    public T get() {
        return object;
    }

    @Override
    public void close() {
        closer.accept(object);
    }
}
