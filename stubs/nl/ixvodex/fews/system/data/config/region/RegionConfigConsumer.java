// Stand-in for the host's consumer interface through which the import hands a parser the region configuration.
package nl.ixvodex.fews.system.data.config.region;

public interface RegionConfigConsumer {
    void setRegionConfig(RegionConfig regionConfig);
}
