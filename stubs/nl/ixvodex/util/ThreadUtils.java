// Stand-in for the host library's ThreadUtils.
package nl.ixvodex.util;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Sleeps; an interrupt ends the sleep early and keeps the thread's interrupt flag. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
