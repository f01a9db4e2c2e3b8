/*
 * Reads a single comma-separated line from a file whose name carries a three-character location
 * and a ten-character hour stamp, and emits one value per mapped column at that hour. A fixed map
 * from column index to parameter id decides which columns are read.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.File;
import java.util.LinkedHashMap;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TvaHourlyWaterViewCsvTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    /**
     * Insertion order is kept, so values are emitted in ascending column order; the map is static,
     * and each constructor call refills it with the same pairs.
     */
    private final static LinkedHashMap<Integer, String> PARAMETER_COLUMNS = new LinkedHashMap<Integer, String>();

    public TvaHourlyWaterViewCsvTimeSeriesParser() {
        PARAMETER_COLUMNS.put(0, "HeadElev");
        PARAMETER_COLUMNS.put(1, "TailElev");
        PARAMETER_COLUMNS.put(2, "TurbDisch");
        PARAMETER_COLUMNS.put(6, "Spill");
        PARAMETER_COLUMNS.put(7, "PumpCFS");
        PARAMETER_COLUMNS.put(8, "PumpMWH");
        PARAMETER_COLUMNS.put(11, "GenMWH");
        PARAMETER_COLUMNS.put(14, "StationServ");
        PARAMETER_COLUMNS.put(34, "GrossGenMWH");
        PARAMETER_COLUMNS.put(37, "GrossPumpMWH");
        PARAMETER_COLUMNS.put(42, "WVStrtTime");
        PARAMETER_COLUMNS.put(43, "RiverDO");
        PARAMETER_COLUMNS.put(44, "RiverTemp");
        PARAMETER_COLUMNS.put(45, "Wv4");
    }

    @Override
    public void parse(LineReader reader, String resourceName, TimeSeriesContentHandler contentHandler) throws Exception {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();

        String virtualFileName = new File(reader.getVirtualFileName()).getName();
        header.setLocationId(determineLocationId(virtualFileName));
        String timeString = determineDateTime(virtualFileName);

        // Only the first line is read; any further lines are ignored.
        String[] line = reader.readLine(',', '"');
        contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHH", timeString);

        for (Integer col : PARAMETER_COLUMNS.keySet()) {
            // Empty cells are skipped, so no value is recorded for them.
            if (line[col].isEmpty()) {
                continue;
            }
            header.setParameterId(PARAMETER_COLUMNS.get(col));
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setValue('.', line[col]);

            contentHandler.applyCurrentFields();
        }
    }

    private static String determineDateTime(String virtualFileName) {
        // Characters 3 to 12 of the name, ten in all, are read as yyyyMMddHH; a name shorter than
        // 13 characters throws.
        return virtualFileName.substring(3, 13);
    }

    private static String determineLocationId(String aFileName) {
        return aFileName.substring(0, 3);
    }
}
