// Stand-in for the host library's equidistant time step: a fixed number of milliseconds, in a time zone.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

public final class SimpleEquidistantTimeStep implements TimeStep {
    private final long stepMillis;
    private final TimeZone timeZone;

    private SimpleEquidistantTimeStep(long stepMillis, TimeZone timeZone) {
        if (stepMillis <= 0) throw new IllegalArgumentException("stepMillis <= 0: " + stepMillis);
        this.stepMillis = stepMillis;
        this.timeZone = timeZone;
    }

    public static SimpleEquidistantTimeStep getInstanceFromTimeZone(long stepMillis, TimeZone timeZone) {
        return new SimpleEquidistantTimeStep(stepMillis, timeZone);
    }

    @Override
    public boolean isRegular() {
        return true;
    }

    @Override
    public long getStepMillis() {
        return stepMillis;
    }

    @Override
    public long nextTime(long time) {
        return time + stepMillis;
    }

    @Override
    public String toString() {
        return "equidistant " + stepMillis + " ms in " + timeZone.getID();
    }
}
