// Stand-in for the host's lookup of the time series group of a stored blob; it builds a singular group.
package nl.ixvodex.fews.system.data.runs;

import nl.ixvodex.fews.system.data.config.region.TimeSeriesValueType;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesType;

public final class TimeSeriesSetGroupUtils {
    private TimeSeriesSetGroupUtils() {
    }

    public static TimeSeriesGroup getTimeSeriesGroup(String moduleInstanceId, String parameterId, String qualifierSetId, String locationId,
                                                     String timeStepId, String aggregationPeriodId, String cycleId, TimeSeriesValueType valueType,
                                                     TimeSeriesType timeSeriesType, String ensembleMemberId) {
        return new TimeSeriesGroup(moduleInstanceId, parameterId, qualifierSetId, locationId, timeStepId, valueType, timeSeriesType, ensembleMemberId);
    }
}
