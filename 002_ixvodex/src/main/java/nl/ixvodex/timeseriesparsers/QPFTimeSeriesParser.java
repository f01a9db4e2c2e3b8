/*
 * Parses a precipitation forecast text. Each "PCPN hh-hh" line starts a block of values for all
 * locations, and the "END OF DATA FOR dd/MM/yy" line gives the forecast time. Blocks covering more
 * than 6 hours are split into 6-hour steps: their values are divided by the step count and the
 * block is stored that many times. After the footer, location index n becomes series C0n+1 with
 * parameter PCPN in mm, valued at forecast time + 6 h, + 12 h and so on. The instance fields hold
 * one parse call's state.
 */
package nl.ixvodex.timeseriesparsers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class QPFTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

    private int locationCount = 0;
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    private long forecastTime = Long.MIN_VALUE;
    private List<float[]> dataBlocks = new ArrayList<>();
    private List<Integer> times = new ArrayList<>();

    private String[] buffer = new String[100];

    public QPFTimeSeriesParser() {
    }

    @Override
    public void parse(LineReader reader, String dataSourceFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;
        this.dataBlocks.clear();
        // -1 means the location count is still unknown; the first data block sets it.
        this.locationCount = -1;
        this.forecastTime = Long.MIN_VALUE;

        reader.setSkipEmptyLines(false);

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains("PCPN"))
                parseDataBlock(parsePcpnLine(line));
            else if (line.contains("END OF DATA")) {
                parseFooter(line);
                break;
            }
        }
        // Without the footer there is no forecast time to place the values on, so nothing is
        // stored.
        if (forecastTime == Long.MIN_VALUE) // No footer line parsed??
            throw new Exception("END OF DATA line missing\n" + reader.getVirtualFileName());
        storeDataInContentHandler();
    }


    private int parsePcpnLine(String line) {
        String str = line.substring(5);
        String[] elems = TextUtils.split(str, '-');
        int startTime = Integer.parseInt(elems[0]);
        int endTime = Integer.parseInt(elems[1]);
        // A period that ends at or before its start hour ends the next day ("PCPN 18-00", "PCPN 12-12").
        if (endTime <= startTime) endTime += 24;
        // Example: "PCPN 06-18" gives (18 - 6) / 6 = 2.
        return (endTime - startTime) / 6;
    }

    private void parseFooter(String line) throws Exception {
        FastDateFormat format = FastDateFormat.getInstance("dd/MM/yy", contentHandler.getDefaultTimeZone(), Locale.US, null);
        try {
            // The text after "END OF DATA FOR " is parsed as dd/MM/yy in the handler's default
            // time zone.
            forecastTime = format.parseToMillis(line.substring("END OF DATA FOR ".length()).trim());
        } catch (ParseException e) {
            throw new Exception("Unrecognised date string at line : '" + line + "' in " + reader.getFileAndLineNumber());
        }
    }

    private void parseDataBlock(int divisor) throws Exception {
        // Save file position so scan for values can be stopped if the scan needs to continue at data block for next period.
        this.reader.mark(500);
        float[] values = new float[Math.max(10, locationCount)];
        int count = 0;
        int i = 0;
        int len;
        while ((len = reader.readLine(' ', buffer)) != -1) {
            // A PCPN or END line belongs to the main loop. The mark, refreshed after every data
            // line, lets reset rewind to just before that line so parse still sees it.
            if (TextUtils.equals(buffer[0], "PCPN") || TextUtils.equals(buffer[0], "END")) {
                reader.reset();
                break;
            }
            values = Clasz.floats.ensureCapacity(values, i + len);
            for (int j = 0; j < len; j++)
                values[i++] = TextUtils.parseFloat(buffer[j]) / divisor;
            count = i;
            this.reader.mark(500);
        }
        if (this.locationCount == -1)
            this.locationCount = count;
        // Every block, split or not, must hold the same number of values as the first one.
        if (this.locationCount != count)
            throw new Exception("All data blocks should have the same number of values (locations)");

        // Enlarge data block enough times if PCPN-time interval > 6 hours
        for (i = 0; i < divisor; i++)
            dataBlocks.add(FloatArrayUtils.resize(values, count));
    }


    private void storeDataInContentHandler() {
        DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
        header.setParameterId("PCPN");
        header.setUnit("mm");
        header.setForecastTime(this.forecastTime);
        for (int location = 0; location < this.locationCount; location++) {
            // Location index 0 becomes "C01"; index 99 and above give three digits, such as
            // "C100".
            header.setLocationId(String.format("C%02d", location + 1));
            // One header object is reused, with only its location id changed between series.
            this.contentHandler.setNewTimeSeriesHeader(header);
            if (this.contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
                continue;
            // Block 0 ends 6 h after the forecast time. Example: blocks from "PCPN 06-18" and
            // "PCPN 18-00" make 3 steps, at +6 h, +12 h and +18 h.
            long time = this.forecastTime + (6 * 60 * 60 * 1000);
            int blockCount = this.dataBlocks.size();
            for (int block = 0; block < blockCount; block++) {
                this.contentHandler.setTime(time);
                this.contentHandler.setValue(this.dataBlocks.get(block)[location]);
                this.contentHandler.applyCurrentFields();
                time += (6 * 60 * 60 * 1000);
            }
        }
    }
}
