// Stand-in for the host's view on the data store through which a module writes series. The stand-in hands each
// series written to a content handler (the import runner's, which prints it).
package nl.ixvodex.fews.system.data.timeseries;

import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TimeSeriesView {
    private final TimeSeriesContentHandler contentHandler;

    public TimeSeriesView(TimeSeriesContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    public void write(TimeSeriesArray array) {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(array.getHeader());
        if (array.getForecastTime() != Long.MIN_VALUE) header.setForecastTime(array.getForecastTime());
        contentHandler.setNewTimeSeriesHeader(header);
        for (int i = 0, n = array.size(); i < n; i++) {
            contentHandler.setTime(array.getTime(i));
            contentHandler.setValue(array.getValue(i));
            contentHandler.setFlag(array.getFlag(i));
            contentHandler.applyCurrentFields();
        }
    }
}
