/*
 * Reads a gridded binary file together with a text descriptor that has the same path but a .ctl
 * extension, and feeds each grid to a TimeSeriesContentHandler. parse first fills the header maps
 * through parseHeader. It then derives the missing value from UNDEF, the time axis from TDEF
 * through TimeInfo, and the grid from YDEF and XDEF. Next it reads one little-endian float grid
 * per variable per time step, in the descriptor's variable order, reusing the same buffers across
 * calls. setVirtualInputDir must be called before parse, because the descriptor is opened through
 * that directory.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.NumberType;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.io.BinaryParser;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.VirtualInputDir;
import nl.ixvodex.util.io.VirtualInputDirConsumer;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class GradsTimeSeriesParser implements BinaryParser<TimeSeriesContentHandler>, VirtualInputDirConsumer, FileFilter {

    private final NumberType numberType = NumberType.FLOAT;  // values are read as LITTLE_ENDIAN floats

    /**
     * parseHeader dereferences this, so it has to be set through setVirtualInputDir before parse.
     */
    private VirtualInputDir virtualInputDir = null;
    private String headerFileName = null;
    private final DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
    /**
     * Descriptor items outside the variable block, keyed by their upper-cased first word, with the
     * rest of the line as value; the VARS and ENDVARS lines themselves are stored here too.
     */
    private final Map<String, String> headerProperties = new HashMap<String, String>(10);
    /**
     * Variable lines between VARS and ENDVARS, keyed by the name as written; the insertion order
     * is the order in which parse expects the grids within each time step.
     */
    private final LinkedHashMap<String, String> headerVariables = new LinkedHashMap<String, String>(5);
    /**
     * Reused between parse calls and reallocated only when the grid size changes; the same array
     * is handed to the handler for every grid and is overwritten by the next read.
     */
    private float[] coverageValues = Clasz.floats.emptyArray();
    private byte[] buffer = Clasz.bytes.emptyArray();

    public void setVirtualInputDir(final VirtualInputDir virtualInputDir) {
        this.virtualInputDir = virtualInputDir;
    }

    @Override
    public boolean accept(final File file) {
        return FileUtils.getFileExt(file).equalsIgnoreCase("bin") ||
                FileUtils.getFileExt(file).equalsIgnoreCase("dat");
    }

    @Override
    public void parse(final BufferedInputStream stream, final String virtualFileName, final TimeSeriesContentHandler handler)
            throws Exception {
        // For data.bin the descriptor read is data.ctl in the same virtual directory.
        headerFileName = FileUtils.getPathWithOtherExtension(virtualFileName, "ctl");
        parseHeader();
        // ZDEF must be present with a positive number of layers
        getPositiveIntAtIndex(getEntryForHeaderPropertiesKey("ZDEF"), 0);
        // UNDEF replaces any missing values the handler held before and is narrowed to float to
        // match the grid values.
        final double missingValue = getDouble(getEntryForHeaderPropertiesKey("UNDEF"));
        handler.clearMissingValues();
        handler.addMissingValue((float)missingValue);
        final TimeInfo timeInfo = new TimeInfo(handler.getDefaultTimeZone());
        final Geometry geometry = createGeometry(handler.getDefaultGeoDatum());
        handler.setGeometry(geometry);
        // For YDEF 13 and XDEF 56 a grid holds 13 * 56 = 728 values, and bufferSize is that count
        // times the byte size of one value.
        final int nValues = geometry.getRows() * geometry.getCols();
        final int bufferSize = nValues * numberType.getSize();
        if (coverageValues.length != nValues) coverageValues = new float[nValues];
        if (buffer.length != bufferSize) buffer = new byte[bufferSize];
        long time = timeInfo.startTime;
        // The stream must hold nTimes blocks, each with one full grid per variable; readFully
        // fails if it ends early. The time starts at the TDEF start and grows by one step per
        // block.
        for (int i = 0; i < timeInfo.nTimes; i++) {
            handler.setTime(time);
            for (final Map.Entry<String, String> variableAndFormat : headerVariables.entrySet()) {
                final String name = variableAndFormat.getKey();
                timeSeriesHeader.setParameterId(name);
                handler.setTimeSeriesHeader(timeSeriesHeader);
                IOUtils.readFully(stream, buffer);
                BinaryUtils.copy(buffer, 0, bufferSize, coverageValues, 0, nValues, ByteOrder.LITTLE_ENDIAN);
                // Rows are put in reverse order before being handed on, to match a geometry whose
                // origin is the last of the YDEF rows (see createGeometry).
                GridUtils.reverseOrderRows(coverageValues, geometry);
                handler.setCoverageValues(coverageValues);
                handler.applyCurrentFields();
            }
            time += timeInfo.stepLengthMillis;
        }
    }

    /**
     * Lines are trimmed, and blank lines or lines starting with @ are skipped. Each line splits at
     * its first space into a name and a value that still begins with that space; a line without a
     * space gets an empty value. ENDVARS is tested before the variable check, so the ENDVARS line
     * itself is stored as a header item.
     */
    private void parseHeader() throws Exception {
        headerProperties.clear();
        headerVariables.clear();
        boolean variablesSection = false;
        try (LineReader reader = virtualInputDir.getReader(headerFileName)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("@")) continue;
                final int iSpace = line.indexOf(' ');
                final String itemName = (iSpace > 0) ? line.substring(0, iSpace) : line;
                final String itemValue = (iSpace > 0) ? line.substring(iSpace) : "";
                if (itemName.equalsIgnoreCase("ENDVARS")) variablesSection = false;
                if (variablesSection) {
                    // Variable names are compared as written, so rain and RAIN are two variables,
                    // while header items are compared upper-cased, so xdef after XDEF is a
                    // duplicate.
                    if (headerVariables.put(itemName, itemValue) != null) {
                        throw new Exception("Duplicate variable name " + itemName + " at " + reader.getFileAndLineNumber());
                    }
                } else if (headerProperties.put(itemName.toUpperCase(), itemValue) != null) {
                    throw new Exception("Duplicate header item " + itemName + " at " + reader.getFileAndLineNumber());
                } else if (itemName.toUpperCase().equals("VARS")) variablesSection = true;
            }
        }
        // For VARS 2 followed by two variable lines and ENDVARS the checks pass; with three
        // variable lines the count comparison fails.
        if (headerProperties.get("VARS") == null) throw new Exception("Header item VARS is missing");
        if (headerProperties.get("ENDVARS") == null) throw new Exception("Header item ENDVARS is missing");
        final int nVarsSpecified = getPositiveIntAtIndex(getEntryForHeaderPropertiesKey("VARS"), 0);
        if (nVarsSpecified != headerVariables.size()) {
            throw new Exception(nVarsSpecified + " variables specified with VARS,  but " +
                    headerVariables.size() + " variables read");
        }
    }

    /**
     * YDEF and XDEF read "count LINEAR start step", and the second word is not checked. A count of
     * zero is accepted. For YDEF 13 -90 0.208333 the origin y is -90 + 12 * 0.208333 = -87.5, the
     * last row. For XDEF 56 -90 0.208333 the origin x is the start, -90.
     */
    private Geometry createGeometry(final GeoDatum geoDatum) throws Exception {
        // YDEF 13 LINEAR -90.000000 0.208333
        // XDEF 56 LINEAR -90.000000 0.208333
        final String yDef = getEntryForHeaderPropertiesKey("YDEF");
        final String[] ydef = TextUtils.splitToWords(yDef);
        if (ydef.length != 4)
            throw new Exception("YDEF doesn't have 4 obligatory elements.  Read:  " + yDef +
                    "   Required (an example):  063  LINEAR  -27.000000  0.100000");
        final String xDef = getEntryForHeaderPropertiesKey("XDEF");
        final String[] xdef = TextUtils.splitToWords(xDef);
        if (xdef.length != 4)
            throw new Exception("XDEF doesn't have 4 obligatory elements.  Read:  " + xDef +
                    "   Required (an example):   072 LINEAR  -56.100000  0.100000 ");
        final int nLatitudes = getNonNegativeInt(ydef[0]);
        final double startLatitude = getDouble(ydef[2]);
        final double latitudeStep = getDouble(ydef[3]);
        final int nLongitudes = getNonNegativeInt(xdef[0]);
        final double startLongitude = getDouble(xdef[2]);
        final double longitudeStep = getDouble(xdef[3]);
        return RegularGridGeometry.create(geoDatum,
                geoDatum.createXYZ(startLongitude, startLatitude + nLatitudes * latitudeStep - latitudeStep, 0),
                longitudeStep, latitudeStep, nLatitudes, nLongitudes);
    }

    /**
     * Used with keys already upper-cased, matching how parseHeader stores them; an absent item
     * throws with the descriptor name instead of returning null.
     */
    private String getEntryForHeaderPropertiesKey(final String key) throws Exception {
        final String value = headerProperties.get(key);
        if (value == null) throw new Exception("Can not find header property " + key + " in " + headerFileName);
        return value;
    }

    private String getEntryForHeaderVariablesKey(final String key) throws Exception {
        final String value = headerProperties.get(key);
        if (value == null) throw new Exception("Can not find header variable " + key + " in " + headerFileName);
        return value;
    }

    /**
     * Takes one word of a multi-word value, so index 0 of a value such as 10 LEVELS gives 10.
     */
    private static int getPositiveIntAtIndex(final String s, final int index) throws Exception {
        return getPositiveInt(getSubstringAtIndex(s, index));
    }

    private static int getNonNegativeIntAtIndex(final String s, final int index) throws Exception {
        return getNonNegativeInt(getSubstringAtIndex(s, index));
    }

    /**
     * Text that is not a number fails inside the try, while a parsed value of zero or less falls
     * through to the second exception, so both 0 and -3 give the positive-integer message.
     */
    private static int getPositiveInt(final String s) throws Exception {
        try {
            final int value = TextUtils.parseInt(s);
            if (value > 0) return value;
        } catch (final NumberFormatException e) {
            throw new Exception("Expected integer instead of " + s + " for header element " + s);
        }
        throw new Exception("Expected positive integer instead of " + s + " for header element " + s);
    }

    /**
     * Same path as getPositiveInt, but zero is let through.
     */
    private static int getNonNegativeInt(final String s) throws Exception {
        try {
            final int value = TextUtils.parseInt(s);
            if (value >= 0) return value;
        } catch (final NumberFormatException e) {
            throw new Exception("Expected integer instead of " + s + " for header element " + s);
        }
        throw new Exception("Expected non negative integer instead of " + s + " for header element " + s);
    }

    private static double getDouble(final String s) throws Exception {
        try {
            return TextUtils.parseDouble(s);
        } catch (final NumberFormatException e) {
            throw new Exception("Expected number instead of " + s);
        }
    }

    /**
     * Fails when the value has fewer than index + 1 words.
     */
    private static String getSubstringAtIndex(final String s, final int index) throws Exception {
        final String[] words = TextUtils.splitToWords(s);
        if (index >= words.length) throw new Exception("Cannot get substring at index " + index + " from  " + s);
        return words[index];
    }

    /**
     * Inner rather than static so it can read TDEF through getEntryForHeaderPropertiesKey, which
     * means parseHeader must have run before it is constructed.
     */
    private class TimeInfo {
        /**
         * The pattern expects two hour digits, a zone, a two-digit day, an English month
         * abbreviation and a four-digit year; lenient parsing is switched on in the constructor.
         */
        private final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("HHzddMMMyyyy", TimeZoneUtils.GMT, Locale.US, null);
        private final int nTimes;
        private final long startTime;
        private final long stepLengthMillis;

        TimeInfo(final TimeZone defaultTimeZone) throws Exception {
            dateTimeFormat.setLenient(true);
            final String tDef = getEntryForHeaderPropertiesKey("TDEF");
            final String[] words = TextUtils.splitToWords(tDef);
            if (words.length != 4)
                throw new Exception("TDEF doesn't have 4 obligatory elements.  Read:  " + tDef +
                        "   Expected (an example):  168 LINEAR 01z08feb2021 1hr");
            // A unit needs at least one digit plus two letters, such as 6hr.
            if (words[3].length() < 3) throw new Exception("TDEF has a wrong unit:  " + words[3]);
            nTimes = getPositiveInt(words[0]);
            startTime = getStartTime(words[2]);
            final int length = words[3].length();
            // The last two characters pick the unit and the rest is the multiplier, so 30mn gives
            // 60000 * 30 = 1800000 ms and 12dy gives 86400000 * 12 ms.
            stepLengthMillis = getTimeUnitMillis(words[3].substring(length - 2).toUpperCase()) *
                        getPositiveInt(words[3].substring(0, length - 2));
        }

        private long getStartTime(final String string) throws Exception {
            // Only the first Z is replaced, so an hour part like 06z becomes 06GMT and supplies
            // the zone for the z pattern letter.
            final String gmtString = TextUtils.replaceFirst(string.toUpperCase(),"Z", "GMT");
            try {
                return dateTimeFormat.parseToMillis(gmtString);
            } catch (final ParseException e) {
                throw new Exception("TDEF line: cannot parse date/time " + string + " using pattern " +
                    dateTimeFormat.toPattern());
            }
        }

        /**
         * The constructor upper-cases the unit before this check; any unit other than these three
         * fails.
         */
        private long getTimeUnitMillis(final String unit) throws Exception {
            if (unit.equals("MN")) return 60000L;
            if (unit.equals("HR")) return 3600000L;
            if (unit.equals("DY")) return 86400000L;
            throw new Exception("TDEF has an unsupported unit:  " + unit);
        }
    }
}
