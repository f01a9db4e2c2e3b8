// Stand-in for the host library's LockableContentHandler: hands every call on to another content handler; while
// the header is locked, calls that would change the current time series header are ignored.
package nl.ixvodex.util.timeseries;

import java.util.TimeZone;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;

public class LockableContentHandler implements TimeSeriesContentHandler {
    private final TimeSeriesContentHandler contentHandler;
    private boolean headerLocked = false;

    public LockableContentHandler(TimeSeriesContentHandler contentHandler) {
        this.contentHandler = contentHandler;
    }

    public void setHeaderLocked(boolean headerLocked) {
        this.headerLocked = headerLocked;
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return contentHandler.getDefaultTimeZone();
    }

    @Override
    public GeoDatum getDefaultGeoDatum() {
        return contentHandler.getDefaultGeoDatum();
    }

    @Override
    public Geometry getOverrulingGeometry() {
        return contentHandler.getOverrulingGeometry();
    }

    @Override
    public void addMissingValue(String missingValue) {
        contentHandler.addMissingValue(missingValue);
    }

    @Override
    public void addMissingValue(float missingValue) {
        contentHandler.addMissingValue(missingValue);
    }

    @Override
    public void addMissingValueRange(float minMissingValue, float maxMissingValue) {
        contentHandler.addMissingValueRange(minMissingValue, maxMissingValue);
    }

    @Override
    public void clearMissingValues() {
        contentHandler.clearMissingValues();
    }

    @Override
    public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
        if (headerLocked) return;
        contentHandler.createTimeSeriesHeaderAlias(alias, header);
    }

    @Override
    public void setTimeSeriesHeader(int alias) {
        if (headerLocked) return;
        contentHandler.setTimeSeriesHeader(alias);
    }

    @Override
    public void setTimeSeriesHeader(TimeSeriesHeader header) {
        if (headerLocked) return;
        contentHandler.setTimeSeriesHeader(header);
    }

    @Override
    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
        if (headerLocked) return;
        contentHandler.setNewTimeSeriesHeader(header);
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
        return contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected();
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
        return contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected();
    }

    @Override
    public void setEstimatedPeriod(Period period) {
        contentHandler.setEstimatedPeriod(period);
    }

    @Override
    public void setGeometry(Geometry geometry) {
        contentHandler.setGeometry(geometry);
    }

    @Override
    public void setTime(long time) {
        contentHandler.setTime(time);
    }

    @Override
    public void setTime(TimeZone timeZone, String pattern, String dateTime) {
        contentHandler.setTime(timeZone, pattern, dateTime);
    }

    @Override
    public void setTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time) {
        contentHandler.setTime(timeZone, datePattern, date, timePattern, time);
    }

    @Override
    public void setTimeAndRange(long time, long startTime, long endTime) {
        contentHandler.setTimeAndRange(time, startTime, endTime);
    }

    @Override
    public void setValue(float value) {
        contentHandler.setValue(value);
    }

    @Override
    public void setValue(char decimalSeparator, String value) {
        contentHandler.setValue(decimalSeparator, value);
    }

    @Override
    public void setValueAndRange(char decimalSeparator, String value, String minValue, String maxValue) {
        contentHandler.setValueAndRange(decimalSeparator, value, minValue, maxValue);
    }

    @Override
    public void setValueResolution(float valueResolution) {
        contentHandler.setValueResolution(valueResolution);
    }

    @Override
    public void setValues(float[] values) {
        contentHandler.setValues(values);
    }

    @Override
    public void setCoverageValues(float[] values) {
        contentHandler.setCoverageValues(values);
    }

    @Override
    public void setDomainAxesValues(float[][] domainAxesValues) {
        contentHandler.setDomainAxesValues(domainAxesValues);
    }

    @Override
    public void setDomainAxesValueResolutions(float[] valueResolutions) {
        contentHandler.setDomainAxesValueResolutions(valueResolutions);
    }

    @Override
    public void setFlag(int flag) {
        contentHandler.setFlag(flag);
    }

    @Override
    public void setFlag(Flag flag) {
        contentHandler.setFlag(flag);
    }

    @Override
    public void setFlag(String flag) {
        contentHandler.setFlag(flag);
    }

    @Override
    public void setFlagSource(String flagSource) {
        contentHandler.setFlagSource(flagSource);
    }

    @Override
    public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag) {
        contentHandler.setOutOfDetectionRangeFlag(flag);
    }

    @Override
    public void setValueSource(ValueSource valueSource) {
        contentHandler.setValueSource(valueSource);
    }

    @Override
    public void setSampleId(String sampleId) {
        contentHandler.setSampleId(sampleId);
    }

    @Override
    public void setComment(String comment) {
        contentHandler.setComment(comment);
    }

    @Override
    public void setProperties(Properties properties) {
        contentHandler.setProperties(properties);
    }

    @Override
    public void applyCurrentFields() {
        contentHandler.applyCurrentFields();
    }
}
