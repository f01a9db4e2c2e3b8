// Stand-in for the host library's time step of a non-equidistant series.
package nl.ixvodex.util.timeseries;

public final class IrregularTimeStep implements TimeStep {
    public static final IrregularTimeStep INSTANCE = new IrregularTimeStep();

    private IrregularTimeStep() {
    }

    @Override
    public boolean isRegular() {
        return false;
    }

    @Override
    public long getStepMillis() {
        throw new UnsupportedOperationException("An irregular time step has no step");
    }

    @Override
    public String toString() {
        return "nonequidistant";
    }
}
