/*
 * Skips one header line, then reads slash-separated records whose first segment holds a location
 * ID and a timestamp and whose later segments hold parameter and value pairs. parse stores the
 * reader and handler in fields so that parseHeader can use them, and parseHeader must run before
 * the record loop.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsgsTwisTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private TimeSeriesContentHandler contentHandler;
    private LineReader reader;
    private static final Logger log = LogManager.getLogger();

    @Override
    public void parse(LineReader reader, String path, TimeSeriesContentHandler contentHandler) throws Exception {
        this.contentHandler = contentHandler;
        // Values reading "NAN" count as missing.
        this.contentHandler.addMissingValue("NAN");
        this.reader = reader;

        parseHeader();

        DefaultTimeSeriesHeader ts = new DefaultTimeSeriesHeader();
        String[] line;

        while ((line = this.reader.readLine('/')) != null) {

            String[] first = line[0].split(" ");
            // Only a first segment of exactly four space-separated tokens is accepted; any other
            // line is logged and skipped, not fatal.
            if (first.length != 4) {
                log.warn("Skipping line with incorrect format, see debug for more info");
                log.debug("Line skipped: " + Arrays.toString(line));
                continue;
            }
            String id = first[1];
            ts.setLocationId(id);
            // Token 2 is joined with token 3 minus its first two characters, which must give the
            // ten characters that yyMMddHHmm expects.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyMMddHHmm", first[2] + first[3].substring(2));

            // Segment 1 is never read, so pairs start at segment 2. A segment with three or more
            // tokens still has its first two applied, then ends the record.
            for (int i = 2; i<line.length; i++){
                String[] tokens = line[i].split(" ");
                if (tokens.length >= 2) {
                    String parameter = tokens[0];
                    ts.setParameterId(parameter);
                    contentHandler.setTimeSeriesHeader(ts);
                    contentHandler.setValue('.', tokens[1]);
                    contentHandler.applyCurrentFields();
                }
                if(tokens.length >= 3)
                    break;
         }
        }
    }

    private void parseHeader() throws IOException {
        reader.skipLines(1);
    }



}
