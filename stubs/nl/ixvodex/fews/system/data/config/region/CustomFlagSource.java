// Stand-in for the host's flag source configured in the region configuration.
package nl.ixvodex.fews.system.data.config.region;

public final class CustomFlagSource {
    private final String id;

    public CustomFlagSource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
