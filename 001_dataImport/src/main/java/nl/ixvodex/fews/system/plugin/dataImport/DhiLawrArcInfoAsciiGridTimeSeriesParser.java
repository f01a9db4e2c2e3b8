/*
 * Imports one grid file as a single time series: parameter, location and time come from the file
 * name, and the grid values come from EsriAsciiGridParser.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.util.Locale;

import nl.ixvodex.fews.pi.EsriAsciiGridParser;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.LockableContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class DhiLawrArcInfoAsciiGridTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private EsriAsciiGridParser     asciiGridParser = new EsriAsciiGridParser();
    private FastDateFormat          dateFormat      = null;
    private DefaultTimeSeriesHeader header          = new DefaultTimeSeriesHeader();

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
        // Times in the file name are read in the content handler's default time zone.
        this.dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm", timeSeriesContentHandler.getDefaultTimeZone(), Locale.US, dateFormat);
        // file name fields: <prefix>_<parameter>_<location>_<yyyyMMddHHmm>
        String[] fields = FileUtils.getNameWithoutExt(virtualFileName).split("_");
        if (fields.length != 4) throw new Exception("Error parsing field from ArcInfoAsciiGrid file name");

        header.setParameterId(fields[1]);
        header.setLocationId(fields[2]);

        timeSeriesContentHandler.setNewTimeSeriesHeader(header);
        try {
            asciiGridParser.setTime(dateFormat.parseToMillis(fields[3]));
        } catch (Exception e) {
            throw new Exception("Error parsing date/time from ArcInfoAsciiGrid file name");
        }
        // The header set above is locked before the content handler is passed to the grid parser,
        // which reads comma-separated cells at the time taken from the name.
        LockableContentHandler lockedContentHandler = new LockableContentHandler(timeSeriesContentHandler);
        lockedContentHandler.setHeaderLocked(true);
        asciiGridParser.setSeparatorChar(',');
        asciiGridParser.parse(reader, virtualFileName, lockedContentHandler);
    }

}
