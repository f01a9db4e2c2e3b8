// Stand-in for the host library's RelativePeriod: a period given as start and end offsets (millis) from a time.
// NEVER is the empty period: its start lies after its end.
package nl.ixvodex.util;

public final class RelativePeriod {
    public static final RelativePeriod NEVER = new RelativePeriod(Long.MAX_VALUE, Long.MIN_VALUE);

    private final long relativeStartTime;
    private final long relativeEndTime;

    public RelativePeriod(long relativeStartTime, long relativeEndTime) {
        this.relativeStartTime = relativeStartTime;
        this.relativeEndTime = relativeEndTime;
    }

    public long getRelativeStartTime() {
        return relativeStartTime;
    }

    public long getRelativeEndTime() {
        return relativeEndTime;
    }
}
