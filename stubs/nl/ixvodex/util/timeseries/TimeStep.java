// Stand-in for the host library's time step of a series.
package nl.ixvodex.util.timeseries;

public interface TimeStep {
    boolean isRegular();

    long getStepMillis();

    /**
     * @return the time one step after the given time
     */
    default long nextTime(long time) {
        if (!isRegular()) throw new UnsupportedOperationException("No next time for an irregular time step");
        return time + getStepMillis();
    }
}
