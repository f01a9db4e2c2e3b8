// Stand-in for the host library's non-equidistant time step.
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
        return 0;
    }
}
