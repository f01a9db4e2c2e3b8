// Stand-in for the host's location set of the region configuration: a list of locations.
package nl.ixvodex.fews.system.data.config.region;

import java.util.Arrays;
import java.util.List;

public class LocationSet {
    private final List<Location> locations;

    public LocationSet(Location... locations) {
        this.locations = Arrays.asList(locations.clone());
    }

    public int size() {
        return locations.size();
    }

    public Location get(int index) {
        return locations.get(index);
    }

    public boolean contains(Location location) {
        return locations.contains(location);
    }
}
