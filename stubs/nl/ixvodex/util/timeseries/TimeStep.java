// Stand-in for the host library's time step of a series.
package nl.ixvodex.util.timeseries;

public interface TimeStep {
    boolean isRegular();

    long getStepMillis();

    /**
     * The first time of this step after the given time.
     */
    default long nextTime(long time) {
        return time + getStepMillis();
    }
}
