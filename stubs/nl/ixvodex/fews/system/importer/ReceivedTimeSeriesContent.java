// Stand-in for the host's TimeSeriesContent: the series an ImportContentHandler received, as the host hands them to a
// serializer. The content times are all times of all series; a series has a value at those of its own times.
// A series without a position gets an unknown one. A series without a time step gets an equidistant one when its times are evenly spaced, else an irregular one.
package nl.ixvodex.fews.system.importer;

import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.IrregularTimeStep;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContent;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class ReceivedTimeSeriesContent implements TimeSeriesContent {
    private final TimeZone defaultTimeZone;
    private final List<ImportContentHandler.Series> series;
    private final long[] times;
    private ImportContentHandler.Series current = null;
    private DefaultTimeSeriesHeader currentHeader = null;
    private int timeIndex = -1;

    public ReceivedTimeSeriesContent(ImportContentHandler handler) {
        defaultTimeZone = handler.getDefaultTimeZone();
        series = handler.getSeries();
        TreeSet<Long> all = new TreeSet<>();
        for (ImportContentHandler.Series s : series) all.addAll(s.entries.keySet());
        times = all.stream().mapToLong(Long::longValue).toArray();
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    @Override
    public int getTimeSeriesCount() {
        return series.size();
    }

    @Override
    public void setTimeSeriesIndex(int index) {
        current = series.get(index);
        currentHeader = new DefaultTimeSeriesHeader(current.header);
        if (currentHeader.getTimeStep() == null) {
            Long[] own = current.entries.keySet().toArray(new Long[0]);
            long step = own.length > 1 ? own[1] - own[0] : 0;
            for (int i = 2; i < own.length && step > 0; i++) {
                if (own[i] - own[i - 1] != step) step = 0;
            }
            currentHeader.setTimeStep(step > 0 ? SimpleEquidistantTimeStep.getInstance(step) : IrregularTimeStep.INSTANCE);
        }
        if (currentHeader.getGeometry() == null) currentHeader.setGeometry(current.geometry);
        // the host's locations all have a position; one that the parser did not give is unknown here
        if (currentHeader.getGeometry() == null) currentHeader.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, Double.NaN)));
        timeIndex = -1;
    }

    @Override
    public TimeSeriesHeader getTimeSeriesHeader() {
        return currentHeader;
    }

    @Override
    public Period getContentPeriod() {
        return times.length == 0 ? Period.NEVER : new Period(times[0], times[times.length - 1]);
    }

    @Override
    public int getContentTimeCount() {
        return times.length;
    }

    @Override
    public void setContentTimeIndex(int index) {
        timeIndex = index;
    }

    @Override
    public boolean isTimeAvailable() {
        return current.entries.containsKey(times[timeIndex]);
    }

    @Override
    public long getTime() {
        return times[timeIndex];
    }

    @Override
    public float getValue() {
        return current.getValue(times[timeIndex]);
    }

    @Override
    public boolean isValueMissing() {
        return Float.isNaN(getValue());
    }
}
