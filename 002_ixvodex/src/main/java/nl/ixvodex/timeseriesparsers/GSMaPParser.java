/*
 * Reads one grid of little-endian 32-bit floats, one per cell of the handler's overruling
 * geometry. It passes them to the handler as a single coverage at the time zero given through
 * setTimeZero. The same header object is set for every file parsed by an instance.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedInputStream;
import java.nio.ByteOrder;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class GSMaPParser implements BinaryParser<TimeSeriesContentHandler>, TimeZeroConsumer {

    private final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

    private float[] coverageValues = Clasz.floats.emptyArray();
    private byte[] buffer = Clasz.bytes.emptyArray();
    /**
     * Stays Long.MIN_VALUE if setTimeZero is not called before parse.
     */
    private long timeZero = Long.MIN_VALUE;

    @Override
    public void parse(BufferedInputStream stream, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // set header
        contentHandler.setNewTimeSeriesHeader(header);
        // one time per file
        contentHandler.setTime(timeZero);
        // grids
        final Geometry grids = contentHandler.getOverrulingGeometry();
        if (grids == null) {
            throw new Exception("No grid configured");
        }
        final int nc = grids.size();
        if (coverageValues.length != nc) {
            coverageValues = new float[nc];
        }
        if (buffer.length != nc) {
            // Four bytes per cell. readFully is asked to fill the whole buffer before any value is
            // decoded.
            buffer = new byte[nc * 4];
        }
        // read data
        IOUtils.readFully(stream, buffer);
        // Converts nc * 4 bytes into nc floats using little-endian byte order.
        BinaryUtils.copy(buffer, 0, nc * 4, coverageValues, 0, nc, ByteOrder.LITTLE_ENDIAN);
        contentHandler.setCoverageValues(coverageValues);
        contentHandler.applyCurrentFields();
    }

    @Override
    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }
}
