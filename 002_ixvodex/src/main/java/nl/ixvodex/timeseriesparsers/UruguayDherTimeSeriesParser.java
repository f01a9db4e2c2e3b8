/*
 * Reads tab-separated lines of location and value, all sharing one time taken from the file name
 * rather than from the content. The name is checked and split by getEventFromFileName before any
 * line is read, so a badly named file fails at once with an IOException.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class UruguayDherTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    @Override
    public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws Exception {
        // Example :
        // -------------------- DC_20111003_1548.txt --------------------
        //  HERCOL004	29
        // --------------------------------------------------------------

        contentHandler.addMissingValue("nan");

        final String[] eventData = getEventFromFileName(fileName);
        if (eventData == null) {
            throw new IOException("Cannot parse date/time from the filename '" + FileUtils.getNameWithoutExt(fileName) + "' !  An example of the expected filename : DC_20111003_1548.txt");
        }
        // The second and third parts of the name give the date as yyyyMMdd and the time as HHmm,
        // in the handler's default time zone; this time is set once and not changed per line.
        contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd", eventData[1], "HHmm", eventData[2]);

        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        String[] words = new String[2];
        int nrWords;
        while ((nrWords = reader.readLine('\t', words)) != -1) {
            if (nrWords != 2) {
                throw new IOException("Wrong format at line " + reader.getLineNumber() +
                        ". Example of the expected line (tab is column separator) : HERCOL004\t29");
            }

            header.setLocationId(words[0]);
            contentHandler.setTimeSeriesHeader(header);
            contentHandler.setValue('.', words[1]);
            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Returns the three "_"-separated parts of the name without extension, or null when that name
     * is shorter than 13 characters or does not split into exactly three parts.
     */
    private static String[] getEventFromFileName(String fileName) {
        final String nameWithoutExt = FileUtils.getNameWithoutExt(fileName);

        if (nameWithoutExt.length() < 13) return null;

        final String[] words = TextUtils.splitToWords(nameWithoutExt, "_");
        if (words.length != 3) return null;

        return words;
    }
}
