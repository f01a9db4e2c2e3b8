/*
 * Deprecated parser contract that adds parsing one file into a time series content handler and
 * reporting the last parsed file.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;

import nl.ixvodex.util.io.Parser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

@Deprecated
public interface DeprecatedTimeSeriesDirParser extends Parser<TimeSeriesContentHandler> {
    @Deprecated
    void parse(File file, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception;
    @Deprecated
    File getLastParsedFile();

}
