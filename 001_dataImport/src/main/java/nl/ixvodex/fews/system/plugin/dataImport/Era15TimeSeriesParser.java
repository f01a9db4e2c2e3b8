/*
 * Registers one new, empty time series header with the content handler and reads no lines from the
 * reader. parse only stores the handler and calls parseSingleHeader, which needs that field to be
 * set first.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

public class Era15TimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = Logger.getLogger(Era15TimeSeriesParser.class);

    /**
     * Set by parse and used by the helper methods, so they only work after parse has stored it.
     */
    private TimeSeriesContentHandler contentHandler;

    @Override
    public void parse(final LineReader reader, final String virtualFileName,
                      final TimeSeriesContentHandler contentHandler) throws IOException {

        this.contentHandler = contentHandler;

        if (log.isDebugEnabled()) {
            log.debug("Start reading file");
        }

        parseSingleHeader();

    }

    /**
     * The header carries no location or parameter; it becomes the handler's current header.
     */
    private void parseSingleHeader() throws IOException {

        final TimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
        contentHandler.setNewTimeSeriesHeader(timeSeriesHeader);

        if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
        }
    }

    /**
     * Creates aliases 0 to 4, each for its own empty header, then selects each alias in turn by
     * index; the aliases must exist before setTimeSeriesHeader(i) refers to them.
     */
    private void parseColumnHeaders() throws IOException {

        final int numColumns = 5;

        for (int i = 0; i < numColumns; i++) {

            final TimeSeriesHeader parentHeader = new DefaultTimeSeriesHeader();
            contentHandler.createTimeSeriesHeaderAlias(i, parentHeader);

        }

        for (int i = 0; i < numColumns; i++) {
            contentHandler.setTimeSeriesHeader(i);

            if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
            }
        }
    }
}
