// Stand-in for the host library's value source of a value (manual or automatic).
package nl.ixvodex.util.timeseries;

public enum ValueSource {
    AUTOMATIC, MANUAL;

    public static ValueSource get(int code) {
        return values()[code];
    }
}
