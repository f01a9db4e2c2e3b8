// Stand-in for the host's import content handler: the TimeSeriesContentHandler that the host's import module
// hands a parser. It keeps what the parser pushes (headers, times, values, flags, comments, properties, grids),
// drops series that are not wanted and times outside the wanted period, and prints what it received.
package nl.ixvodex.fews.system.importer;

import java.util.GregorianCalendar;
import java.util.Calendar;
import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.Properties;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.Flag;
import nl.ixvodex.util.timeseries.OutOfDetectionRangeFlag;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.ValueSource;

public class ImportContentHandler implements TimeSeriesContentHandler {

    /** One value (or one grid or one set of values) at one time. */
    public static final class Entry {
        public final float value;
        public final float[] values;
        public final int flag;
        public final String comment;
        public final Properties properties;
        public final float minValue;
        public final float maxValue;

        Entry(float value, float[] values, int flag, String comment, Properties properties, float minValue, float maxValue) {
            this.value = value;
            this.values = values;
            this.flag = flag;
            this.comment = comment;
            this.properties = properties;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    /** A series received: its header and its entries by time. */
    public static final class Series {
        public final DefaultTimeSeriesHeader header;
        public final TreeMap<Long, Entry> entries = new TreeMap<>();
        public Geometry geometry = null;
        public float[][] domainAxesValues = null;

        Series(DefaultTimeSeriesHeader header) {
            this.header = header;
        }

        public float getValue(long time) {
            Entry entry = entries.get(time);
            return entry == null ? Float.NaN : entry.value;
        }
    }

    private TimeZone defaultTimeZone = TimeZoneUtils.GMT;
    private Geometry overrulingGeometry = null;
    private TimeSeriesHeader[] wantedHeaders = new TimeSeriesHeader[0];
    private Period wantedPeriod = Period.ANY_TIME;

    private final LinkedHashMap<DefaultTimeSeriesHeader, Series> series = new LinkedHashMap<>();
    private final Map<Integer, DefaultTimeSeriesHeader> aliases = new HashMap<>();
    private final List<String> missingValues = new ArrayList<>();
    private final List<float[]> missingValueRanges = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    private DefaultTimeSeriesHeader currentHeader = null;
    private boolean currentHeaderRejected = true;
    private Geometry currentGeometry = null;
    private float[][] currentDomainAxesValues = null;
    private long currentTime = Long.MIN_VALUE;
    private float currentValue = Float.NaN;
    private float[] currentValues = null;
    private float currentMinValue = Float.NaN;
    private float currentMaxValue = Float.NaN;
    private int currentFlag = 0;
    private String currentComment = null;
    private Properties currentProperties = Properties.NONE;

    public void setDefaultTimeZone(TimeZone defaultTimeZone) {
        this.defaultTimeZone = defaultTimeZone;
    }

    public void setOverrulingGeometry(Geometry overrulingGeometry) {
        this.overrulingGeometry = overrulingGeometry;
    }

    public void setWantedHeaders(TimeSeriesHeader[] wantedHeaders) {
        this.wantedHeaders = wantedHeaders;
    }

    public void setWantedPeriod(Period wantedPeriod) {
        this.wantedPeriod = wantedPeriod;
    }

    public List<Series> getSeries() {
        return new ArrayList<>(series.values());
    }

    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    @Override
    public GeoDatum getDefaultGeoDatum() {
        return GeoDatum.WGS_1984;
    }

    @Override
    public Geometry getOverrulingGeometry() {
        return overrulingGeometry;
    }

    @Override
    public void addMissingValue(String missingValue) {
        missingValues.add(missingValue);
    }

    @Override
    public void addMissingValue(float missingValue) {
        missingValueRanges.add(new float[]{missingValue, missingValue});
    }

    @Override
    public void addMissingValueRange(float minMissingValue, float maxMissingValue) {
        missingValueRanges.add(new float[]{minMissingValue, maxMissingValue});
    }

    @Override
    public void clearMissingValues() {
        missingValues.clear();
        missingValueRanges.clear();
    }

    @Override
    public void createTimeSeriesHeaderAlias(int alias, TimeSeriesHeader header) {
        aliases.put(alias, new DefaultTimeSeriesHeader(header));
    }

    @Override
    public void setTimeSeriesHeader(int alias) {
        DefaultTimeSeriesHeader header = aliases.get(alias);
        if (header == null) throw new IllegalArgumentException("No time series header alias " + alias);
        selectHeader(header);
    }

    @Override
    public void setTimeSeriesHeader(TimeSeriesHeader header) {
        selectHeader(new DefaultTimeSeriesHeader(header));
    }

    @Override
    public void setNewTimeSeriesHeader(TimeSeriesHeader header) {
        selectHeader(new DefaultTimeSeriesHeader(header));
    }

    private void selectHeader(DefaultTimeSeriesHeader header) {
        currentHeader = header;
        currentHeaderRejected = !isWanted(header);
        currentGeometry = header.getGeometry();
    }

    private boolean isWanted(TimeSeriesHeader header) {
        if (wantedHeaders.length == 0) return true;
        for (TimeSeriesHeader wanted : wantedHeaders) {
            // a series without location id (the grids of Dwd and Sma) is matched on its parameter only
            if (header.getLocationId() != null && !wanted.getLocationId().equals(header.getLocationId())) continue;
            if (!wanted.getParameterId().equals(header.getParameterId())) continue;
            if (wanted.getQualifierCount() > 0 && !Arrays.equals(qualifiers(wanted), qualifiers(header))) continue;
            return true;
        }
        return false;
    }

    private static String[] qualifiers(TimeSeriesHeader header) {
        String[] res = new String[header.getQualifierCount()];
        for (int i = 0; i < res.length; i++) res[i] = header.getQualifierId(i);
        return res;
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForAllTimesRejected() {
        return currentHeader == null || currentHeaderRejected;
    }

    @Override
    public boolean isCurrentTimeSeriesHeaderForCurrentTimeRejected() {
        return isCurrentTimeSeriesHeaderForAllTimesRejected() || currentTime == Long.MIN_VALUE || !wantedPeriod.contains(currentTime);
    }

    @Override
    public void setEstimatedPeriod(Period period) {
        // only a hint for the host's memory use
    }

    @Override
    public void setGeometry(Geometry geometry) {
        currentGeometry = geometry;
    }

    @Override
    public void setTime(long time) {
        currentTime = time;
    }

    @Override
    public void setTime(TimeZone timeZone, String pattern, String dateTime) {
        currentTime = parseTime(timeZone, pattern, dateTime);
    }

    @Override
    public void setTime(TimeZone timeZone, String datePattern, String date, String timePattern, String time) {
        if (date == null || time == null) {
            currentTime = parseTime(timeZone, datePattern, null);
            return;
        }
        currentTime = parseTime(timeZone, datePattern + ' ' + timePattern, date.trim() + ' ' + time.trim());
    }

    private long parseTime(TimeZone timeZone, String pattern, String text) {
        if (text == null) {
            warnings.add("No time text for pattern " + pattern);
            return Long.MIN_VALUE;
        }
        try {
            return new FastDateFormat(pattern, timeZone, Locale.US).parseToMillis(text.trim());
        } catch (ParseException e) {
            warnings.add("Time '" + text + "' does not match pattern " + pattern);
            return Long.MIN_VALUE;
        }
    }

    @Override
    public void setTimeAndRange(long time, long startTime, long endTime) {
        currentTime = time;
    }

    @Override
    public void setValue(float value) {
        currentValue = isMissing(value) ? Float.NaN : value;
        currentValues = null;
    }

    @Override
    public void setValue(char decimalSeparator, String value) {
        setValue(parseValue(decimalSeparator, value));
    }

    @Override
    public void setValueAndRange(char decimalSeparator, String value, String minValue, String maxValue) {
        setValue(decimalSeparator, value);
        currentMinValue = parseValue(decimalSeparator, minValue);
        currentMaxValue = parseValue(decimalSeparator, maxValue);
    }

    private float parseValue(char decimalSeparator, String text) {
        if (text == null) return Float.NaN;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return Float.NaN;
        for (String missingValue : missingValues) {
            if (missingValue.trim().equals(trimmed)) return Float.NaN;
        }
        try {
            float value = Float.parseFloat(decimalSeparator == '.' ? trimmed : trimmed.replace(decimalSeparator, '.'));
            return isMissing(value) ? Float.NaN : value;
        } catch (NumberFormatException e) {
            warnings.add("Value '" + text + "' is not a number");
            return Float.NaN;
        }
    }

    private boolean isMissing(float value) {
        for (float[] range : missingValueRanges) {
            if (value >= range[0] && value <= range[1]) return true;
        }
        return false;
    }

    @Override
    public void setValueResolution(float valueResolution) {
        // values are kept as they are
    }

    @Override
    public void setValues(float[] values) {
        currentValues = toMissing(values);
    }

    @Override
    public void setCoverageValues(float[] values) {
        currentValues = toMissing(values);
    }

    private float[] toMissing(float[] values) {
        if (values == null) return null;
        float[] res = values.clone();
        for (int i = 0; i < res.length; i++) {
            if (isMissing(res[i])) res[i] = Float.NaN;
        }
        return res;
    }

    @Override
    public void setDomainAxesValues(float[][] domainAxesValues) {
        currentDomainAxesValues = domainAxesValues;
    }

    @Override
    public void setDomainAxesValueResolutions(float[] valueResolutions) {
        // values are kept as they are
    }

    @Override
    public void setFlag(int flag) {
        currentFlag = flag;
    }

    @Override
    public void setFlag(Flag flag) {
        currentFlag = flag.toByte();
    }

    @Override
    public void setFlag(String flag) {
        String trimmed = flag == null ? "" : flag.trim();
        if (trimmed.isEmpty()) {
            currentFlag = 0;
            return;
        }
        try {
            currentFlag = Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            // the host maps external flags through its flag conversions; unknown text counts as unreliable
            warnings.add("Flag '" + flag + "' is not a flag number");
            currentFlag = Flag.ORIGINAL_UNRELIABLE.toByte();
        }
    }

    @Override
    public void setFlagSource(String flagSource) {
        // not shown
    }

    @Override
    public void setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag flag) {
        // not shown
    }

    @Override
    public void setValueSource(ValueSource valueSource) {
        // not shown
    }

    @Override
    public void setSampleId(String sampleId) {
        // not shown
    }

    @Override
    public void setComment(String comment) {
        currentComment = comment;
    }

    @Override
    public void setProperties(Properties properties) {
        currentProperties = properties;
    }

    @Override
    public void applyCurrentFields() {
        if (!isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
            Series s = series.get(currentHeader);
            if (s == null) {
                s = new Series(new DefaultTimeSeriesHeader(currentHeader));
                series.put(s.header, s);
            }
            if (currentGeometry != null) s.geometry = currentGeometry;
            if (currentDomainAxesValues != null) s.domainAxesValues = currentDomainAxesValues;
            s.entries.put(currentTime, new Entry(currentValue, currentValues, currentFlag, currentComment, currentProperties, currentMinValue, currentMaxValue));
        }
        // range, flag and comment belong to one value: a parser that sets none for the next value means none
        currentMinValue = Float.NaN;
        currentMaxValue = Float.NaN;
        currentFlag = 0;
        currentComment = null;
    }

    /**
     * Prints each series: a header line, then a line per time with the value (or the values of a grid), the flag
     * and the comment. Times are in GMT.
     */
    public void print(PrintStream out) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZoneUtils.GMT);
        for (Series s : series.values()) {
            DefaultTimeSeriesHeader h = s.header;
            StringBuilder line = new StringBuilder("series location=").append(h.getLocationId()).append(" parameter=").append(h.getParameterId());
            if (h.getQualifierCount() > 0) line.append(" qualifiers=").append(Arrays.toString(qualifiers(h)));
            if (h.getEnsembleMemberIndex() != -1) line.append(" ensembleMember=").append(h.getEnsembleMemberIndex());
            if (h.getEnsembleMemberId() != null) line.append(" ensembleMemberId=").append(h.getEnsembleMemberId());
            if (h.getForecastTime() != Long.MIN_VALUE) line.append(" forecastTime=").append(format.format(new Date(h.getForecastTime())));
            if (h.getUnit() != null) line.append(" unit=").append(h.getUnit());
            if (s.geometry != null) line.append(" geometry=").append(s.geometry);
            if (s.domainAxesValues != null) line.append(" domainAxes=").append(Arrays.deepToString(s.domainAxesValues));
            out.println(line);
            for (Map.Entry<Long, Entry> e : s.entries.entrySet()) {
                Entry entry = e.getValue();
                line.setLength(0);
                line.append("  ").append(format.format(new Date(e.getKey()))).append(' ');
                line.append(entry.values != null ? Arrays.toString(entry.values) : Float.toString(entry.value));
                if (!Float.isNaN(entry.minValue) || !Float.isNaN(entry.maxValue)) line.append(" range=").append(entry.minValue).append("..").append(entry.maxValue);
                line.append(" flag=").append(entry.flag);
                if (entry.comment != null) line.append(" comment=").append(entry.comment);
                if (entry.properties != Properties.NONE) line.append(" properties=").append(entry.properties);
                out.println(line);
            }
        }
    }

    @Override
    public void setTime(TimeZone timeZone, int year, int month, int day, int hour, int minute, int second, int millis) {
        GregorianCalendar calendar = new GregorianCalendar(timeZone, Locale.US);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        currentTime = calendar.getTimeInMillis();
    }
}
