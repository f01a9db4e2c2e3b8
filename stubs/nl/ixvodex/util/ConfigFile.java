// Stand-in for the host library's ConfigFile: the configuration file a setting comes from; NONE when it comes
// from no file.
package nl.ixvodex.util;

public final class ConfigFile {
    public static final ConfigFile NONE = new ConfigFile("none");

    private final String name;

    private ConfigFile(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
