// Stand-in for the host library's Period: a closed time span in milliseconds.
package nl.ixvodex.util;

import java.util.Date;

public final class Period {
    public static final Period ANY_TIME = new Period(Long.MIN_VALUE, Long.MAX_VALUE);
    public static final Period NEVER = new Period(Long.MAX_VALUE, Long.MIN_VALUE);

    private final long startTime;
    private final long endTime;

    public Period(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Date getStartDate() {
        return new Date(startTime);
    }

    public Date getEndDate() {
        return new Date(endTime);
    }

    public boolean contains(long time) {
        return time >= startTime && time <= endTime;
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public boolean isAnyTimeCommon(Period period) {
        return period.startTime <= endTime && period.endTime >= startTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Period && ((Period) o).startTime == startTime && ((Period) o).endTime == endTime;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(startTime) * 31 + Long.hashCode(endTime);
    }

    @Override
    public String toString() {
        return new Date(startTime) + " - " + new Date(endTime);
    }

    public boolean contains(long startTime, long endTime) {
        return startTime >= this.startTime && endTime <= this.endTime;
    }

    /** The duration in whole units of the given length in milliseconds (e.g. 86400000 for days). */
    public long getDuration(long unitMillis) {
        return getDuration() / unitMillis;
    }
}
