/*
 * Reads a text file whose lines each hold a date, a time and a value, and turns it into one time
 * series. The location and forecast time of that series come from the file name. parse builds and
 * sets the header from the name first and returns if the handler rejects all times. Otherwise it
 * applies each non-comment line as one event. The file name and handler are kept in fields so the
 * header step can reach them.
 */
package nl.ixvodex.timeseriesparsers;

import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class FocTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    private TimeSeriesContentHandler contentHandler = null;
    private String virtualFileName = null;

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.virtualFileName = virtualFileName;
        this.contentHandler = contentHandler;

        // Lines starting with '#' are skipped by the reader.
        reader.setCommentLinePrefix('#');
        parseParameterLocationFromFileName();
        if (contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) { return; }

        String[] fields = new String[3];
        // The same three-slot array is refilled for each line until readLine returns -1.
        while (reader.readLine(' ', fields) != -1) {
            // Date and time are separate columns, combined in the handler's default time zone.
            this.contentHandler.setTime(contentHandler.getDefaultTimeZone(), "dd/MM/yyyy", fields[0], "HH:mm", fields[1]);
            this.contentHandler.setValue('.', fields[2]);
            contentHandler.applyCurrentFields();
        }
    }

    private void parseParameterLocationFromFileName() throws Exception {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId("none");

        String newLocationID;
        String fileName = FileUtils.getNameWithoutExt(virtualFileName);
        String[] fileNameTokens = TextUtils.split(fileName, '_');
        // With underscores, the last token is the timestamp and all earlier tokens, rejoined with
        // '_', form the location: "A_B_" plus twelve digits gives location "A_B".
        if (fileNameTokens.length >= 2) {
            StringBuilder newLocationIDBuilder = new StringBuilder(fileNameTokens[0]);
            for (int i = 1; i < fileNameTokens.length - 1; ++i) {
                newLocationIDBuilder.append('_').append(fileNameTokens[i]);
            }
            newLocationID = newLocationIDBuilder.toString();
            header.setLocationId(newLocationID);
            header.setForecastTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmm", fileNameTokens[fileNameTokens.length - 1]);
        }
        else {
            // Without underscores, the last twelve characters are the yyyyMMddHHmm timestamp and
            // the rest is the location. The name must be longer than twelve characters so the
            // location is not empty.
            if (fileName.length() <= 12)
                throw new Exception("File with name <" + virtualFileName + "> cannot be parsed to find location Id");
            newLocationID = fileName.substring(0, fileName.length() - 12);
            header.setLocationId(newLocationID);
            header.setForecastTime(contentHandler.getDefaultTimeZone(), "yyyyMMddHHmm", fileName.substring(fileName.length() - 12));
        }

        // A forecast time still at Long.MAX_VALUE is treated as unparsed.
        if (header.getForecastTime() == Long.MAX_VALUE)
            throw new Exception("File with name <" + virtualFileName + "> cannot be parsed to find forecast time");

        contentHandler.setNewTimeSeriesHeader(header);
    }
}
