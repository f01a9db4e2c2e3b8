// Stand-in for the host library's equidistant time step: a fixed number of milliseconds between times.
package nl.ixvodex.util.timeseries;

public class SimpleEquidistantTimeStep implements TimeStep {
    public static final SimpleEquidistantTimeStep DAY = new SimpleEquidistantTimeStep(24 * 3600 * 1000L);

    private final long stepMillis;

    private SimpleEquidistantTimeStep(long stepMillis) {
        this.stepMillis = stepMillis;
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
    public String toString() {
        return "step " + stepMillis + " ms";
    }
}
