// Stand-in for the host library's time step of a fixed number of milliseconds.
package nl.ixvodex.util.timeseries;

public final class SimpleEquidistantTimeStep implements TimeStep {
    public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(24 * 3600 * 1000L);

    private final long stepMillis;

    private SimpleEquidistantTimeStep(long stepMillis) {
        this.stepMillis = stepMillis;
    }

    public static SimpleEquidistantTimeStep getInstance(long stepMillis) {
        if (stepMillis <= 0) throw new IllegalArgumentException("Time step should be positive: " + stepMillis);
        return new SimpleEquidistantTimeStep(stepMillis);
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
    public boolean equals(Object o) {
        return o instanceof SimpleEquidistantTimeStep && ((SimpleEquidistantTimeStep) o).stepMillis == stepMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(stepMillis);
    }

    @Override
    public String toString() {
        return "SETS" + stepMillis / 1000;
    }
}
