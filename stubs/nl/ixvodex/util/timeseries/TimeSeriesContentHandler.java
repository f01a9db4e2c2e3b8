// Stand-in for the host library's TimeSeriesContentHandler: what a parser pushes the series it reads into.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;

public interface TimeSeriesContentHandler {
    TimeZone getDefaultTimeZone();

    GeoDatum getDefaultGeoDatum();

    Geometry getOverrulingGeometry();

    void addMissingValue(String missingValue);

    void addMissingValue(float missingValue);

    void addMissingValueRange(float minMissingValue, float maxMissingValue);

    void clearMissingValues();

    void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header);

    void setTimeSeriesHeader(int alias);

    void setTimeSeriesHeader(TimeSeriesHeader header);

    void setNewTimeSeriesHeader(TimeSeriesHeader header);

    boolean isCurrentTimeSeriesHeaderForAllTimesRejected();

    boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected();

    void setEstimatedPeriod(Period period);

    void setGeometry(Geometry geometry);

    void setTime(long time);

    void setTime(TimeZone timeZone, String pattern, String dateTime);

    void setTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time);

    void setTimeAndRange(long time, long startTime, long endTime);

    void setValue(float value);

    void setValue(char decimalSeparator, String value);

    void setValueAndRange(char decimalSeparator, String value, String minValue, String maxValue);

    void setValueResolution(float valueResolution);

    void setValues(float[] values);

    void setCoverageValues(float[] values);

    void setDomainAxesValues(float[][] domainAxesValues);

    void setDomainAxesValueResolutions(float[] valueResolutions);

    void setFlag(int flag);

    void setFlag(Flag flag);

    void setFlag(String flag);

    void setFlagSource(String flagSource);

    void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag);

    void setValueSource(ValueSource valueSource);

    void setSampleId(String sampleId);

    void setComment(String comment);

    void setProperties(Properties properties);

    void applyCurrentFields();

    /**
     * The time of the given calendar fields (months from 1) in the zone.
     */
    default void setTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis) {
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(timeZone);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(java.util.Calendar.MILLISECOND, millis);
        setTime(calendar.getTimeInMillis());
    }
}
