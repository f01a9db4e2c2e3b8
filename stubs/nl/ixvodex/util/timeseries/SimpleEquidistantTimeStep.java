// Stand-in for the host library's SimpleEquidistantTimeStep: a fixed step, its times aligned to the midnight of a
// time zone (GMT unless given).
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.TimeZoneUtils;

public final class SimpleEquidistantTimeStep implements TimeStep {
    public static final SimpleEquidistantTimeStep DAY = getInstance(24 * 3600 * 1000L);

    private final long stepMillis;
    private final long offsetMillis;

    private SimpleEquidistantTimeStep(long stepMillis, long offsetMillis) {
        if (stepMillis <= 0) throw new IllegalArgumentException("Time step should be positive: " + stepMillis);
        this.stepMillis = stepMillis;
        this.offsetMillis = offsetMillis;
    }

    public static SimpleEquidistantTimeStep getInstance(long stepMillis) {
        return getInstanceFromTimeZone(stepMillis, TimeZoneUtils.GMT);
    }

    public static SimpleEquidistantTimeStep getInstanceFromTimeZone(long stepMillis, TimeZone timeZone) {
        return new SimpleEquidistantTimeStep(stepMillis, timeZone.getRawOffset());
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public long getStepMillis() {
        return stepMillis;
    }

    /**
     * The first time of this step after the given time.
     */
    @Override
    public long nextTime(long time) {
        return Math.floorDiv(time + offsetMillis, stepMillis) * stepMillis + stepMillis - offsetMillis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleEquidistantTimeStep && ((SimpleEquidistantTimeStep) o).stepMillis == stepMillis
                && ((SimpleEquidistantTimeStep) o).offsetMillis == offsetMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(stepMillis) * 31 + Long.hashCode(offsetMillis);
    }

    @Override
    public String toString() {
        return "SETS" + stepMillis / 1000;
    }
}
