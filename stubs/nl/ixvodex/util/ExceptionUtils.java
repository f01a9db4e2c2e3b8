// Stand-in for the host library's ExceptionUtils.
package nl.ixvodex.util;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String getMessage(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
