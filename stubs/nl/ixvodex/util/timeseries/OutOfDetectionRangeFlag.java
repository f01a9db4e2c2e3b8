// Stand-in for the host library's out-of-detection-range flag of a value.
package nl.ixvodex.util.timeseries;

public enum OutOfDetectionRangeFlag {
    INSIDE_DETECTION_RANGE, BELOW_DETECTION_RANGE, ABOVE_DETECTION_RANGE, VARYING;

    public static OutOfDetectionRangeFlag get(int code) {
        return values()[code];
    }
}
