// Stand-in for the host's time series set: a parameter at a set of locations with a time step, and how long the
// stored series live (expiry).
package nl.ixvodex.fews.system.data.config.region;

import nl.ixvodex.util.timeseries.TimeStep;

public class TimeSeriesSet {
    private final Parameter parameter;
    private final LocationSet locations;
    private final TimeStep timeStep;
    private final long expiryTimeSpan;

    public TimeSeriesSet(Parameter parameter, LocationSet locations, TimeStep timeStep, long expiryTimeSpan) {
        this.parameter = parameter;
        this.locations = locations;
        this.timeStep = timeStep;
        this.expiryTimeSpan = expiryTimeSpan;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public LocationSet getLocations() {
        return locations;
    }

    public TimeStep getTimeStep() {
        return timeStep;
    }

    public long getExpiryTimeSpan() {
        return expiryTimeSpan;
    }
}
