/*
 * Reads a text file of x, y, value triples into one grid coverage for the single configured time
 * series. Each triple is matched to the closest point of the handler's overruling geometry, and
 * its value goes into a float array indexed by that point. setTimeSeriesHeaders must be given
 * exactly one header before parse. If the header is missing, if the handler rejects it for the
 * current time, or if no geometry is available, an error is logged and parse returns without
 * writing anything.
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
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OnsCptecEtaGridParser implements TextParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer {

    private static final Logger log = LogManager.getLogger();

    private TimeSeriesHeader[] timeSeriesHeaders = null;

    @Override
    public void setTimeSeriesHeaders(TimeSeriesHeader[] timeSeriesHeaders) {
        this.timeSeriesHeaders = timeSeriesHeaders;
    }

    @Override
    public void parse(LineReader reader, String sourceFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        if (timeSeriesHeaders == null || timeSeriesHeaders.length != 1) {
            log.error("The configuration of ONS-CPTEC_ETA grid parser should contain exactly one time series.");
            return;
        }

        contentHandler.setTimeSeriesHeader((DefaultTimeSeriesHeader) timeSeriesHeaders[0]);
        if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
            log.error("ONS-CPTEC_ETA config error: <fileNameObservationDateTimePattern> configuration is required");
            return;
        }

        Geometry geometry = contentHandler.getOverrulingGeometry();
        if (geometry == null) {
            log.error("Config error, no grid geometry defined for ONS-CPTEC_ETA grid parser");
            return;
        }

        // The array is sized to the grid, one slot per geometry point; a point that no input line
        // maps to keeps NaN.
        float[] values = new float[geometry.size()];
        Arrays.fill(values, Float.NaN);

        EditableGeoPoint point = geometry.getGeoDatum().createEditablePoint();
        String[] fields;

        while ((fields = reader.readLine(' ')) != null) {
            TextUtils.trimElements(fields);
            // Lines that do not split into exactly three fields, such as header text, are ignored
            // rather than rejected.
            if (fields.length != 3) {
                continue;
            }

            // Field 0 is x and field 1 is y; z is always 0. A non-numeric coordinate makes
            // Double.parseDouble throw, which ends the parse.
            point.setXYZ(Double.parseDouble(fields[0]), Double.parseDouble(fields[1]), 0);
            // -1 means no grid point matched, so the line is dropped; when two lines map to the
            // same index, the later value overwrites the earlier one.
            int iPoint = geometry.indexOfClosestPoint(point);
            if (iPoint == -1) {
                continue;
            }

            values[iPoint] = TextUtils.parseFloat(fields[2]);
        }

        // The whole grid is handed over once, after the last line, as a single record.
        contentHandler.setCoverageValues(values);
        contentHandler.applyCurrentFields();
    }
}
