// Stand-in for the host library's time step of a series.
package nl.ixvodex.util.timeseries;

public interface TimeStep {
    boolean isRegular();

    long getStepMillis();

    default boolean isEquidistantMillis() {
        return isRegular();
    }

    /**
     * Times of a regular step are the multiples of the step since 1970-01-01 00:00 GMT; every time is valid for an
     * irregular step.
     */
    default boolean isValidTime(long time) {
        return !isRegular() || Math.floorMod(time, getStepMillis()) == 0;
    }

    /**
     * @return the first valid time after the time
     */
    default long nextTime(long time) {
        return Math.floorDiv(time, getStepMillis()) * getStepMillis() + getStepMillis();
    }

    /**
     * @return the last valid time before the time
     */
    default long previousTime(long time) {
        return Math.floorDiv(time - 1, getStepMillis()) * getStepMillis();
    }

    /**
     * "equidistant" or "nonequidistant".
     */
    default String getType() {
        return isRegular() ? "equidistant" : "nonequidistant";
    }
}
