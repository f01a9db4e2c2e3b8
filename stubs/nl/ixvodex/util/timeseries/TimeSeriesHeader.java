// Stand-in for the host library's read-only time series header.
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.coverage.Geometry;

public interface TimeSeriesHeader {
    String getLocationId();

    String getLocationName();

    String getParameterId();

    String getParameterName();

    int getQualifierCount();

    String getQualifierId(int index);

    long getForecastTime();

    long getCreationTime();

    String getUnit();

    String getEnsembleId();

    int getEnsembleMemberIndex();

    String getEnsembleMemberId();

    TimeStep getTimeStep();

    Geometry getGeometry();

    String getStandardName();

    String[] getDomainParameterIds();

    String[] getDomainUnits();

    /**
     * The host takes the parameter type from its configuration; a parser's header has none.
     */
    default ParameterType getParameterType() {
        return null;
    }
    default int getDomainParameterCount() {
        return getDomainParameterIds().length;
    }
    Clasz<TimeSeriesHeader[]> clasz = Clasz.get(TimeSeriesHeader.class);
}
