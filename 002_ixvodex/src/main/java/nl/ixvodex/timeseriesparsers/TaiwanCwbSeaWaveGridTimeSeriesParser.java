/*
 * Reads one gridded snapshot: the first line's third and fourth fields give the date and time, and
 * each later line gives x, y and a value placed at the nearest cell of the handler's overruling
 * grid geometry. The header, which has no fields set, is checked for rejection before the time is
 * parsed; the method stops without emitting values if either check rejects or no geometry is
 * configured. Cells that no line reaches stay NaN, and a later line for the same cell overwrites
 * an earlier one.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Arrays;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.geodatum.EditableGeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Taiwan grid ASCII files. The first line holds the date and time, every following line holds
 * x, y and a value; each value is assigned to the closest point of the overruling grid geometry.
 */
public class TaiwanCwbSeaWaveGridTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = LogManager.getLogger();

    @Override
    public void parse(LineReader reader, String sourceName, TimeSeriesContentHandler handler) throws Exception {
        String[] parts = reader.readLine(' ');
        TextUtils.trimElements(parts);
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        handler.setTimeSeriesHeader(header);
        if (handler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            if (log.isDebugEnabled()) log.debug("Header " + header + " is skipped");
            return;
        }

        // Fields 2 and 3, counted from 0 after trimming, hold the date and time.
        handler.setTime(handler.getDefaultTimeZone(), "yyyyMMdd", parts[2], "HHmmss", parts[3]);
        if (handler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) return;

        Geometry geometry = handler.getOverrulingGeometry();
        if (geometry == null) {
            log.error("Config error, no grid geometry defined for " + header);
            return;
        }

        float[] values = new float[geometry.size()];
        // NaN marks cells that receive no value from the file.
        Arrays.fill(values, Float.NaN);

        // A single editable point is reused for every line.
        EditableGeoPoint point = geometry.getGeoDatum().createEditablePoint();
        while ((parts = reader.readLine(' ')) != null) {
            TextUtils.trimElements(parts);
            if (parts.length == 0) continue;
            point.setXYZ(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), 0);
            int indexOfClosestPoint = geometry.indexOfClosestPoint(point);
            // Points that have no closest grid cell are dropped.
            if (indexOfClosestPoint == -1) continue;
            values[indexOfClosestPoint] = TextUtils.parseFloat(parts[2]);
        }

        handler.setCoverageValues(values);
        handler.applyCurrentFields();
    }
}
