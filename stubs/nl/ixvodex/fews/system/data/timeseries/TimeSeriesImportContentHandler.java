// Stand-in for the host's import content handler, of which the EA import uses the mapping part: an external header
// is mapped through the id map (without an id map the ids are the internal ones) to a location and parameter, and
// each time series set of that parameter and location gives a header of a stored series. The ensemble member is the
// main one unless the external header has a member index.
package nl.ixvodex.fews.system.data.timeseries;

import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.config.idmap.ExternalId;
import nl.ixvodex.fews.system.data.config.idmap.IdMap;
import nl.ixvodex.fews.system.data.config.idmap.InternalIds;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSet;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSets;
import nl.ixvodex.fews.system.data.runs.EnsembleMember;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class TimeSeriesImportContentHandler {
    private TimeSeriesSets timeSeriesSets = null;
    private IdMap idMap = null;

    public TimeSeriesImportContentHandler(DataStore dataStore, TimeSeriesView timeSeriesView) {
    }

    public void setTimeSeriesSets(TimeSeriesSets timeSeriesSets) {
        this.timeSeriesSets = timeSeriesSets;
    }

    public IdMap getIdMap() {
        return idMap;
    }

    public void setIdMap(IdMap idMap) {
        this.idMap = idMap;
    }

    public FewsTimeSeriesHeaders createFewsHeaders(TimeSeriesHeader externalHeader) {
        EnsembleMember ensembleMember = externalHeader.getEnsembleMemberIndex() == -1 ? EnsembleMember.MAIN
                : new EnsembleMember(externalHeader.getEnsembleId(), externalHeader.getEnsembleMemberIndex());
        FewsTimeSeriesHeaders res = new FewsTimeSeriesHeaders();
        for (int i = 0; i < timeSeriesSets.size(); i++) {
            TimeSeriesSet set = timeSeriesSets.get(i);
            for (int j = 0; j < set.getLocations().size(); j++) {
                if (maps(externalHeader, set, j)) res.add(new FewsTimeSeriesHeader(set, set.getLocations().get(j), ensembleMember));
            }
        }
        return res;
    }

    private boolean maps(TimeSeriesHeader externalHeader, TimeSeriesSet set, int locationIndex) {
        if (idMap == null) {
            return set.getParameter().getId().equals(externalHeader.getParameterId())
                    && set.getLocations().get(locationIndex).getId().equals(externalHeader.getLocationId());
        }
        ExternalId externalId = new ExternalId();
        externalId.setLocationId(externalHeader.getLocationId());
        externalId.setParameterId(externalHeader.getParameterId());
        InternalIds internalIds = new InternalIds();
        idMap.toInternal(externalId, internalIds);
        for (int i = 0; i < internalIds.size(); i++) {
            if (internalIds.get(i).getParameter() == set.getParameter() && internalIds.get(i).getLocation() == set.getLocations().get(locationIndex)) return true;
        }
        return false;
    }
}
