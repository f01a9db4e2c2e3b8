// Stand-in for the host's list of stored-series headers.
package nl.ixvodex.fews.system.data.timeseries;

import java.util.ArrayList;

public class FewsTimeSeriesHeaders {
    private final ArrayList<FewsTimeSeriesHeader> headers = new ArrayList<>();

    public boolean isEmpty() {
        return headers.isEmpty();
    }

    public int size() {
        return headers.size();
    }

    public FewsTimeSeriesHeader get(int index) {
        return headers.get(index);
    }

    public void add(FewsTimeSeriesHeader header) {
        headers.add(header);
    }
}
