// Stand-in for the host library's value flags, by their integer code.
package nl.ixvodex.util.timeseries;

public enum Flag {
    ORIGINAL_RELIABLE, CORRECTED_RELIABLE, COMPLETED_RELIABLE,
    ORIGINAL_DOUBTFUL, CORRECTED_DOUBTFUL, COMPLETED_DOUBTFUL,
    ORIGINAL_UNRELIABLE, CORRECTED_UNRELIABLE, COMPLETED_UNRELIABLE,
    ORIGINAL_MISSING;

    public int toByte() {
        return ordinal();
    }

    public static Flag get(int code) {
        return values()[code];
    }
}
