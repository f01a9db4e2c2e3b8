// Stand-in for the host library's TimeSeriesContent: the series the host hands a serializer, walked by a current
// series index and a current time index.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;

public interface TimeSeriesContent {
    TimeZone getDefaultTimeZone();

    int getTimeSeriesCount();

    void setTimeSeriesIndex(int index);

    TimeSeriesHeader getTimeSeriesHeader();

    Period getContentPeriod();

    int getContentTimeCount();

    void setContentTimeIndex(int index);

    boolean isTimeAvailable();

    long getTime();

    float getValue();

    boolean isValueMissing();
}
