// Stand-in for the host library's TimeSpan: a fixed length of time.
package nl.ixvodex.util;

public final class TimeSpan {
    public static final TimeSpan DAY = new TimeSpan(24L * 3600000L);

    private final long millis;

    private TimeSpan(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
