// Stand-in for the host's header of a stored series: a time series set, one of its locations and an ensemble member.
package nl.ixvodex.fews.system.data.timeseries;

import nl.ixvodex.fews.system.data.config.region.Location;
import nl.ixvodex.fews.system.data.config.region.Parameter;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSet;
import nl.ixvodex.fews.system.data.runs.EnsembleMember;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;

public class FewsTimeSeriesHeader extends DefaultTimeSeriesHeader {
    private final TimeSeriesSet timeSeriesSet;
    private final Location location;
    private final EnsembleMember ensembleMember;

    public FewsTimeSeriesHeader(TimeSeriesSet timeSeriesSet, Location location, EnsembleMember ensembleMember) {
        super(location.getId(), timeSeriesSet.getParameter().getId());
        this.timeSeriesSet = timeSeriesSet;
        this.location = location;
        this.ensembleMember = ensembleMember;
        setUnit(timeSeriesSet.getParameter().getGroup().getUnit());
        setTimeStep(timeSeriesSet.getTimeStep());
        if (ensembleMember != EnsembleMember.MAIN) {
            setEnsembleId(ensembleMember.getEnsembleId());
            setEnsembleMemberIndex(ensembleMember.getIndex());
        }
    }

    public TimeSeriesSet getTimeSeriesSet() {
        return timeSeriesSet;
    }

    public Parameter getParameter() {
        return timeSeriesSet.getParameter();
    }

    public Location getLocation() {
        return location;
    }

    public EnsembleMember getEnsembleMember() {
        return ensembleMember;
    }

    public FewsTimeSeriesHeader createCopyNewEnsembleMember(EnsembleMember ensembleMember) {
        return new FewsTimeSeriesHeader(timeSeriesSet, location, ensembleMember);
    }
}
