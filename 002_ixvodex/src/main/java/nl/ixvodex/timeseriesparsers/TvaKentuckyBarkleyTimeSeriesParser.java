/*
 * Reads a fixed-width text report of seven daily values per parameter, grouped under location
 * separator lines, starting from a base date given on its first line.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Locale;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class TvaKentuckyBarkleyTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    @Override
    public void parse(LineReader reader, String resourceName, TimeSeriesContentHandler contentHandler) throws Exception {
        FastDateFormat dateFormat = FastDateFormat.getInstance("MM/dd/yyyy",
                contentHandler.getDefaultTimeZone(),
                Locale.US, null);
        
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String line = reader.readLine();
        // Characters 33 to 42 of the first line hold the base date as MM/dd/yyyy, read in the
        // handler's default time zone.
        long baseTime = dateFormat.parseToMillis(line.substring(33, 43));
        
        contentHandler.setTime(baseTime);
        reader.skipLines(1);

        
        while ((line = reader.readLine()) != null) {
            // A dashed line names the next location with the text before its first hyphen, and a
            // dashed line starting with COMBINED ends parsing.
            if (line.contains("-----")) {
                if (line.startsWith("COMBINED")) {
                    return;
                }
                header.setLocationId(parseLocation(line));
            } else if (!line.startsWith("LOCALS:")) {
                contentHandler.setTime(baseTime);
                // Characters 0 to 9, untrimmed, are the parameter id, and characters 10 to 15 are
                // the value for the base day.
                header.setParameterId(line.substring(0, 10));
                contentHandler.setTimeSeriesHeader(header);
                String stringValue = line.substring(10, 16);
                if (!stringValue.isEmpty()) {
					contentHandler.setValue('.', stringValue);
                    contentHandler.applyCurrentFields();
                }
    
                // Six 8-character fields follow at offsets 16, 24, up to 56, for the base day plus
                // 1 to 6 days, so a data line needs at least 64 characters.
                for (int i = 0; i < 6; i++) {
                    contentHandler.setTime(baseTime+(i+1)* SimpleEquidistantTimeStep.DAY.getStepMillis());
                    contentHandler.setValue('.', line.substring(16 + i * 8, 24+i*8));
                    contentHandler.applyCurrentFields();
                }
            }
        }
    }

    private static String parseLocation(String line)
    {
        return line.substring(0, line.indexOf('-'));
    }
    

}
