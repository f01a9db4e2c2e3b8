// Stand-in for the host library's built-in flag sources, by their byte code (0 is none).
package nl.ixvodex.util.timeseries;

public enum FlagSource {
    NONE("none"), MANUAL("manual"), RANGE_CHECK("rangeCheck");

    private final String id;

    FlagSource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @return null for a code that is no built-in source
     */
    public static FlagSource get(byte code) {
        return code > 0 && code < values().length ? values()[code] : null;
    }
}
