// Stand-in for the host's group of time series stored in one blob. The stand-in knows singular groups only:
// a group of one series, which is its own member.
package nl.ixvodex.fews.system.data.runs;

import nl.ixvodex.fews.system.data.config.region.TimeSeriesValueType;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesType;

public class TimeSeriesGroup {
    private final String parameterId;
    private final String qualifierSetId;
    private final String locationId;
    private final String timeStepId;
    private final TimeSeriesValueType valueType;
    private final TimeSeriesType timeSeriesType;
    private final EnsembleMember ensembleMember;

    public TimeSeriesGroup(String moduleInstanceId, String parameterId, String qualifierSetId, String locationId, String timeStepId,
                           TimeSeriesValueType valueType, TimeSeriesType timeSeriesType, String ensembleMemberId) {
        this.parameterId = parameterId;
        this.qualifierSetId = qualifierSetId;
        this.locationId = locationId;
        this.timeStepId = timeStepId;
        this.valueType = valueType;
        this.timeSeriesType = timeSeriesType;
        this.ensembleMember = ensembleMemberId == null ? EnsembleMember.MAIN : new EnsembleMember(ensembleMemberId);
    }

    public int size() {
        return 1;
    }

    public TimeSeriesGroup get(int index) {
        if (index != 0) throw new IndexOutOfBoundsException(Integer.toString(index));
        return this;
    }

    public boolean isSingular() {
        return true;
    }

    public boolean isScalarOrSample() {
        return valueType == TimeSeriesValueType.SCALAR || valueType == TimeSeriesValueType.SAMPLE;
    }

    public String getParameterId() {
        return parameterId;
    }

    public String getQualifierSetId() {
        return qualifierSetId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getTimeStepId() {
        return timeStepId;
    }

    public TimeSeriesType getTimeSeriesType() {
        return timeSeriesType;
    }

    public Ensemble getEnsembleMembers() {
        return ensembleMember == EnsembleMember.MAIN ? Ensemble.MAIN : new Ensemble("ensemble");
    }

    public EnsembleMember getEnsembleMember() {
        return ensembleMember;
    }
}
