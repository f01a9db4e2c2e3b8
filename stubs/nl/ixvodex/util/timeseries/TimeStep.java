// Stand-in for the host library's time step of a series.
package nl.ixvodex.util.timeseries;

public interface TimeStep {
    boolean isRegular();

    long getStepMillis();

    /**
     * "equidistant" or "nonequidistant".
     */
    default String getType() {
        return isRegular() ? "equidistant" : "nonequidistant";
    }
}
