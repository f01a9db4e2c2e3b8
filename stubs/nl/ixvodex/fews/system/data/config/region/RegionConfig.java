// Stand-in for the host's region configuration; the parsers only ask it for the custom flag sources.
package nl.ixvodex.fews.system.data.config.region;

import java.util.HashMap;
import java.util.Map;

public class RegionConfig {
    private final Map<Byte, CustomFlagSource> customFlagSources = new HashMap<>();

    public Map<Byte, CustomFlagSource> getCustomFlagSources() {
        return customFlagSources;
    }

    private final Map<String, Location> locations = new HashMap<>();
    private final Map<String, LocationSet> locationSets = new HashMap<>();
    private final Map<String, Parameter> parameters = new HashMap<>();

    public Map<String, Location> getLocations() {
        return locations;
    }

    public Map<String, LocationSet> getLocationSets() {
        return locationSets;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }
}
