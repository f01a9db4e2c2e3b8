// Stand-in for the host library's TimeSeriesArrays: a list of time series arrays whose headers are of one class;
// get(header) finds the array with an equal header.
package nl.ixvodex.util.timeseries;

import java.util.ArrayList;

public class TimeSeriesArrays {
    private final Class<? extends TimeSeriesHeader> headerClass;
    private final ArrayList<TimeSeriesArray> arrays;

    public TimeSeriesArrays(Class<? extends TimeSeriesHeader> headerClass, int capacity) {
        this.headerClass = headerClass;
        this.arrays = new ArrayList<>(capacity);
    }

    public int size() {
        return arrays.size();
    }

    public TimeSeriesArray get(int index) {
        return arrays.get(index);
    }

    /**
     * @return the array with a header equal to the given one, or null
     */
    public TimeSeriesArray get(TimeSeriesHeader header) {
        for (TimeSeriesArray array : arrays) {
            if (array.getHeader().equals(header)) return array;
        }
        return null;
    }

    public void add(TimeSeriesArray array) {
        if (!headerClass.isInstance(array.getHeader())) throw new IllegalArgumentException("Header " + array.getHeader() + " is no " + headerClass.getSimpleName());
        arrays.add(array);
    }
}
