// Stand-in for the host's stored time series blob. The byte layout is the stand-in's own: a blob of a scalar series
// is a sequence of 13-byte records, each a big-endian long time (ms since 1970 GMT), a float value and a byte flag.
// A blob without bytes whose constant flag is not 100 holds one value: its max value at the start of its period.
package nl.ixvodex.fews.system.data.runs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;

import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.RecyclableDataInputStream;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeStep;

public class TimeSeriesBlob {
    private static final int RECORD_SIZE = 13;

    private final Period period;
    private final long externalForecastingStartTime;
    private final long creationTime;
    private final TimeSeriesGroup timeSeriesGroup;
    private final byte constantFlag;
    private final float maxValue;
    private byte[] bytes = null;

    public TimeSeriesBlob(int version, SystemActivityDescriptor systemActivityDescriptor, TaskRunDescriptor taskRunDescriptor, int partition, int blobId,
                          int subBlobId, ModifierDescriptor modifierDescriptor, Period period, long externalForecastingStartTime, long creationTime,
                          long expiryTime, long lastModificationTime, TimeSeriesGroup timeSeriesGroup, byte constantFlag, float maxValue, int blobSize) {
        this.period = period;
        this.externalForecastingStartTime = externalForecastingStartTime;
        this.creationTime = creationTime;
        this.timeSeriesGroup = timeSeriesGroup;
        this.constantFlag = constantFlag;
        this.maxValue = maxValue;
    }

    /**
     * The stand-in's rule: a blob whose expiry time lies before its creation is temporary.
     */
    public static boolean isTemporary(int synchLevel, long creationTime, long expiryTime) {
        return expiryTime < creationTime;
    }

    public Period getPeriod() {
        return period;
    }

    public long getExternalForecastingStartTime() {
        return externalForecastingStartTime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public TimeSeriesGroup getTimeSeriesGroup() {
        return timeSeriesGroup;
    }

    public int getIndex(TimeSeriesGroup group) {
        return 0;
    }

    public byte getConstantFlag(int index) {
        return constantFlag;
    }

    public float getMaxValue(int index) {
        return maxValue;
    }

    public void loadBytes(InputStream in, TimeSeriesQueries queries, Lock lock) throws IOException {
        bytes = IOUtils.readBytes(in);
    }

    public byte[] getBytes(int index) {
        if (bytes != null) return bytes;
        return constantFlag == 100 ? null : ByteArrayUtils.EMPTY_ARRAY;
    }

    public TimeSeriesArray toTimeSeriesArray(TimeSeriesGroup group, TimeStep timeStep, Geometry geometry, Object ensembleMember, byte[] bytes,
                                             RecyclableDataInputStream dataInputStream, TimeSeriesArray recyclable) throws IOException {
        if (bytes.length % RECORD_SIZE != 0) throw new IOException("Blob of " + bytes.length + " bytes is no list of " + RECORD_SIZE + "-byte records");
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader(group.getLocationId(), group.getParameterId());
        TimeSeriesArray res = new TimeSeriesArray(header, timeStep, bytes.length / RECORD_SIZE);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        for (int i = 0, n = bytes.length / RECORD_SIZE; i < n; i++) {
            long time = in.readLong();
            float value = in.readFloat();
            byte flag = in.readByte();
            res.putValue(time, value);
            res.setFlag(res.indexOfTime(time), flag);
        }
        return res;
    }
}
