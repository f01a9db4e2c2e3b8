// Stand-in for the host library's TimeSeriesArray: the values of one series, ordered by time, with a flag and a
// comment per time. Putting a value at a time that is already there replaces that value.
package nl.ixvodex.util.timeseries;

import java.util.ArrayList;
import java.util.Arrays;

import nl.ixvodex.util.coverage.Coverage;

public class TimeSeriesArray {
    private final TimeSeriesHeader header;
    private final TimeStep timeStep;
    private long[] times;
    private float[] values;
    private byte[] flags;
    private final ArrayList<String> comments = new ArrayList<>();
    private int size = 0;

    public TimeSeriesArray(TimeSeriesHeader header, TimeStep timeStep, int capacity) {
        this.header = header;
        this.timeStep = timeStep;
        times = new long[Math.max(1, capacity)];
        values = new float[times.length];
        flags = new byte[times.length];
    }

    public static boolean isValidFlag(byte flag) {
        return flag >= 0 && flag < Flag.values().length;
    }

    public TimeSeriesHeader getHeader() {
        return header;
    }

    public TimeStep getTimeStep() {
        return timeStep;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * @return the index of the time, or -1 when the array has no value at that time
     */
    public int indexOfTime(long time) {
        int i = Arrays.binarySearch(times, 0, size, time);
        return i < 0 ? -1 : i;
    }

    public void putValue(long time, float value) {
        int i = Arrays.binarySearch(times, 0, size, time);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = -i - 1;
        if (size == times.length) {
            times = Arrays.copyOf(times, size * 2);
            values = Arrays.copyOf(values, size * 2);
            flags = Arrays.copyOf(flags, size * 2);
        }
        System.arraycopy(times, i, times, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        System.arraycopy(flags, i, flags, i + 1, size - i);
        times[i] = time;
        values[i] = value;
        flags[i] = 0;
        comments.add(i, null);
        size++;
    }

    public long getTime(int index) {
        return times[index];
    }

    public float getValue(int index) {
        return values[index];
    }

    public void setValue(int index, float value) {
        values[index] = value;
    }

    public byte getFlag(int index) {
        return flags[index];
    }

    public void setFlag(int index, byte flag) {
        flags[index] = flag;
    }

    public String getComment(int index) {
        return comments.get(index);
    }

    public void setComment(int index, String comment) {
        comments.set(index, comment);
    }

    public byte getFlagSource(int index) {
        return 0;
    }

    public byte getValueSource(int index) {
        return 0;
    }

    public byte getOutOfDetectionRangeFlag(int index) {
        return 0;
    }

    public Coverage getCoverage(int index) {
        return null;
    }

    public long getStartTime() {
        return size == 0 ? Long.MIN_VALUE : times[0];
    }

    public long getEndTime() {
        return size == 0 ? Long.MIN_VALUE : times[size - 1];
    }

    private long forecastTime = Long.MIN_VALUE;

    public void putValue(long time, float value, byte flag) {
        putValue(time, value);
        flags[indexOfTime(time)] = flag;
    }

    /**
     * A value is unreliable when its flag is one of the unreliable flags.
     */
    public boolean isValueUnreliable(int index) {
        return flags[index] >= Flag.ORIGINAL_UNRELIABLE.toByte() && flags[index] <= Flag.COMPLETED_UNRELIABLE.toByte();
    }

    /**
     * The stand-in's arrays hold scalar values only.
     */
    public boolean isCoverage() {
        return false;
    }

    /**
     * @return a copy of the values, flags, comments and forecast time under another header
     */
    public TimeSeriesArray clone(TimeSeriesHeader header) {
        TimeSeriesArray res = new TimeSeriesArray(header, timeStep, size);
        res.times = Arrays.copyOf(times, times.length);
        res.values = Arrays.copyOf(values, values.length);
        res.flags = Arrays.copyOf(flags, flags.length);
        res.comments.addAll(comments);
        res.size = size;
        res.forecastTime = forecastTime;
        return res;
    }

    public long getForecastTime() {
        return forecastTime;
    }

    public void setForecastTime(long forecastTime) {
        this.forecastTime = forecastTime;
    }
}
