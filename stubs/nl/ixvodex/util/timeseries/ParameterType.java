// Stand-in for the host library's kind of a parameter's values.
package nl.ixvodex.util.timeseries;

public enum ParameterType {
    INSTANTANEOUS, ACCUMULATIVE, MEAN
}
