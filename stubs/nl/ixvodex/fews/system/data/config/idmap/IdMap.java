// Stand-in for the host's id map: maps external location and parameter ids to locations and parameters of the region
// configuration.
package nl.ixvodex.fews.system.data.config.idmap;

import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.fews.system.data.config.region.Location;
import nl.ixvodex.fews.system.data.config.region.Parameter;

public class IdMap {
    private final List<String[]> externalIds = new ArrayList<>();
    private final InternalIds internalIds = new InternalIds();

    public void add(String externalLocationId, String externalParameterId, Location location, Parameter parameter) {
        externalIds.add(new String[]{externalLocationId, externalParameterId});
        internalIds.add(location, parameter);
    }

    /**
     * Adds the internal ids of each mapping that matches the external id; an external id not set matches any.
     */
    public void toInternal(ExternalId externalId, InternalIds result) {
        for (int i = 0; i < externalIds.size(); i++) {
            String[] ids = externalIds.get(i);
            if (externalId.getLocationId() != null && !externalId.getLocationId().equals(ids[0])) continue;
            if (externalId.getParameterId() != null && !externalId.getParameterId().equals(ids[1])) continue;
            result.add(internalIds.get(i).getLocation(), internalIds.get(i).getParameter());
        }
    }
}
