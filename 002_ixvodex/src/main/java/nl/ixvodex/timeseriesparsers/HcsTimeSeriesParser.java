/*
 * Parses comma-separated observation rows that follow leading lines starting with #. parseHeader
 * scans those lines and uses mark and reset so the first non-# line is left for parseValues. It
 * derives a default time zone from a Local ObsTime Offset item when one is present. parseValues
 * then reads up to twelve quoted fields per row and gives the handler parameter, location, time,
 * value, unit, time step, flag and comment. The reader, handler and default zone are held in
 * fields and shared between these steps.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HcsTimeSeriesParser  implements TextParser<TimeSeriesContentHandler> {
    private static final Logger log = LogManager.getLogger();

    private TimeZone defaultTimeZone = null;
    private LineReader reader = null;
    private TimeSeriesContentHandler handler = null;

    // Matches an optional sign followed by an hour offset of 0 to 13
    private static final Pattern pattern = Pattern.compile("[\\-\\+]?(0[0-9]|1[0-3]|[0-9])");

    @Override
    public void parse(final LineReader reader, final String virtualFileName, final TimeSeriesContentHandler handler) throws IOException {
        this.reader = reader;
        this.handler = handler;
        // Registers the empty string as a missing value, so an empty value field counts as
        // missing.
        handler.addMissingValue("");
        final DefaultTimeSeriesHeader header =  new DefaultTimeSeriesHeader();

        // Skip the empty lines
        reader.setSkipEmptyLines(true);

        parseHeader();
        parseValues(header);
    }

    private void parseValues(final DefaultTimeSeriesHeader header) throws IOException {
        final String[] fields = new String[12];
        while(reader.readLine(',', '"', fields) != -1) {
            header.setParameterId(fields[1]);
            header.setLocationId(fields[4]);
            String stringTime = fields[5];
            // Rows with a blank time field are skipped entirely.
            if(TextUtils.trimToNull(stringTime) == null) continue;
            // A trailing Z marks the time as GMT and is removed before parsing; other times use
            // the zone from the header, or the handler's default if the header had none.
            TimeZone timeZone = defaultTimeZone;
            // Handle the time zone
            if(TextUtils.endsWithIgnoreCase(stringTime, "Z")) {
                // GMT time
                timeZone = TimeZoneUtils.GMT;
                stringTime = stringTime.substring(0,stringTime.length() - 1);
            }

            handler.setTime(timeZone, "yyyy-MM-dd'T'HH:mm:ss", stringTime);
            // Values always use a point as decimal separator
            handler.setValue('.', fields[6]);
            header.setUnit(fields[8]);
            final TimeStep timeStep = parseTimeStep(fields,timeZone);
            header.setTimeStep(timeStep);
            handler.setFlag(fields[10]);
            handler.setComment(fields[11]);
            handler.setTimeSeriesHeader(header);
            handler.applyCurrentFields();
        }
    }

    /**
     * Field 9 holds the step in seconds, so 3600 gives an equidistant step of 3600000 ms in the
     * row's zone. A blank step, or a 1 in field 2, gives no time step; a step that cannot be
     * parsed is logged and also gives none.
     */
    private TimeStep parseTimeStep(final String[] fields, final TimeZone timezone) {
        if(TextUtils.trimToNull(fields[9]) == null) return null;
        if(TextUtils.equals(fields[2] , "1")) return null;
        try {
            return SimpleEquidistantTimeStep.getInstanceFromTimeZone(TextUtils.parseInt(fields[9]) * 1000L, timezone);
        } catch(final NumberFormatException e) {
            log.error("Can not parse time step " + fields[9] + " at " +  " " + reader.getFileAndLineNumber());
            return null;
        }
    }

    private void parseHeader() throws IOException {
        defaultTimeZone = handler.getDefaultTimeZone();
        // Parse # comment lines and extract time zone info
        reader.mark(200);
        // A new mark is set after each header line, so reset returns to the start of the first
        // non-# line; that only works if the line fits within the mark's 200-character read-ahead
        // limit.
        String line;
        while((line = reader.readLine()) != null) {
            line = line.trim();
            if(line.charAt(0) != '#') {
                // Header lines are always at beginning of file
                reader.reset();
                break;
            }
            final String[] fields = TextUtils.split(line, ':');
            // Lines with fewer than three colon-separated parts carry no item and are passed over.
            if(fields.length < 3) {
                reader.mark(200);
                continue;
            }
            TextUtils.trimElements(fields);
            if(fields[1].equalsIgnoreCase("Local ObsTime Offset")) {
                final StringBuilder sb = new StringBuilder("");
                // With four or more parts, the offset was written with a colon, so -5 and 30 give
                // -5:30. Otherwise the first sign and hour from 0 to 13 are taken and :00 is
                // appended, so 9 hours gives 9:00.
                if(fields.length >= 4) {
                    sb.append(fields[2] + ":" + fields[3].substring(0,2));
                } else {
                    final Matcher matcher = pattern.matcher(fields[2]);
                    if(matcher.find()) sb.append(matcher.group());
                    sb.append(":00");
                }
                // Add missing +
                if(sb.charAt(0) != '+' && sb.charAt(0) != '-')
                    sb.insert(0,"+");
                // Fill to exactly 2 hour digits
                if(sb.length() <=5)
                    sb.insert(1, "0");
                // After a + is added when no sign is present, and a single hour digit is padded,
                // -5:30 becomes GMT-05:30 and 9:00 becomes GMT+09:00.
                try {
                    // On a parse failure the error is logged and the earlier default zone stays in
                    // use.
                    defaultTimeZone = TimeZoneUtils.parseTimeZone("GMT" + sb);
                } catch(final ParseException e) {
                    log.error("Can not parse time zone " + sb + " at " +  " " + reader.getFileAndLineNumber());
                }
            }
            reader.mark(200);
        }
   }
}
