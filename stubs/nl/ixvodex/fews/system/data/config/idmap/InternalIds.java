// Stand-in for the host's buffer of the internal ids (location and parameter of the region configuration) that an id
// map gives for an external id.
package nl.ixvodex.fews.system.data.config.idmap;

import java.util.ArrayList;

import nl.ixvodex.fews.system.data.config.region.Location;
import nl.ixvodex.fews.system.data.config.region.Parameter;

public class InternalIds {
    /** One internal location and parameter. */
    public static final class InternalId {
        private final Location location;
        private final Parameter parameter;

        InternalId(Location location, Parameter parameter) {
            this.location = location;
            this.parameter = parameter;
        }

        public Location getLocation() {
            return location;
        }

        public Parameter getParameter() {
            return parameter;
        }
    }

    private final ArrayList<InternalId> ids = new ArrayList<>();

    public void clear() {
        ids.clear();
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public int size() {
        return ids.size();
    }

    public InternalId get(int index) {
        return ids.get(index);
    }

    public void add(Location location, Parameter parameter) {
        ids.add(new InternalId(location, parameter));
    }
}
