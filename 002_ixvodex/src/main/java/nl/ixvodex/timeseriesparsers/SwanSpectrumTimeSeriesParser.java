/*
 * Reads a SWAN spectrum text file as a fixed series of header blocks (optional time coding,
 * locations, frequencies, optional directions, quantities), then one block per time step, and
 * passes each location's spectrum to a TimeSeriesContentHandler. The header parsers fill the
 * fields that the per-time-step parsers read, so parse must call them in this order before its
 * loop. Without a direction block each time step gives one series per quantity over the frequency
 * axis; with one, each location gets a single frequency-by-direction block. The line buffer and
 * value arrays are kept in fields and reused across calls, growing only when needed.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.CharArrayUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.StringArrayUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Parses a SWAN spectrum file.
 */
public class SwanSpectrumTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeZeroConsumer {
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;

    /**
     * Time given to every block of a stationary file; set through setTimeZero and 0 until then.
     */
    private long timeZero = 0;
    /**
     * True when the TIME tag is absent; then no date line precedes the blocks of a time step.
     */
    private boolean stationary=false;
    private GeoPoint[] locations = null;

    private String frequencyParameter = null;
    private float[] frequencies = null;
    /**
     * Smallest value resolution found among the listed frequencies, returned by parseDomainValues;
     * NaN until parsed.
     */
    private float frequencyValueResolution = Float.NaN;

    private String directionParameter = null;
    private float[] directions = null;
    private float directionValueResolution = Float.NaN;

    private String[] quantities = null;
    private String[] units = null;
    /**
     * One marker value per quantity; a parsed value exactly equal to it becomes NaN.
     */
    private float[] exceptionValues = null;

    /*----------Temporary objects and buffers to reduce garbage collection----*/
    private DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
    /**
     * Holds one 2D spectrum of frequencies.length * directions.length values and is reallocated
     * only when that size changes.
     */
    private float[] buffer = Clasz.floats.emptyArray();
    /**
     * In 1D mode one row per quantity and one cell per frequency, so each text line fills one cell
     * in every row.
     */
    private float[][] columns = Clasz.floatArrays.emptyArray();
    /**
     * Shared by every readLine(char[]) call and kept in the field after growing, so later lines
     * reuse the larger array; each overflow grows it by half, e.g. 10 to 15 to 22.
     */
    private char[] line = new char[10];

    @Override
    public void parse(LineReader reader, String sourceName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;

        // Set before the first read so '$' comment lines and blank lines never reach the tag and
        // value checks below.
        reader.setCommentLinePrefix('$');
        reader.setSkipEmptyLines(true);

        // Expect "SWAN         1"
        String[] fields = reader.readLine(' ');
        // The length check comes first so that fields[0] is only read when the line has at least
        // one field.
        if (fields.length == 0 || !TextUtils.equals(fields[0], "SWAN"))
            throw new IOException("File should start with text SWAN");
        if (fields.length == 1)
            throw new IOException("version number is missing");
        if (!TextUtils.equals(fields[1], "1"))
            throw new IOException("Unsupported file format version " + fields[1]);

        // Each step consumes the next lines, and later steps use fields set by earlier ones
        // (frequencies, directions, quantities), so this order cannot change.
        parseTimeCoding();
        parseLocations();
        parseFrequencies();
        parseDirections();
        parseQuantities();
        // One iteration is one time step: a date line unless stationary, then one block per
        // location.
        while (hasNext()) {
            parseDateTime();
            // An empty directions array means the file had no NDIR block.
            if (directions.length == 0)
                parse1DSpectra();
            else
                parse2DSpectra();
        }
    }

    /**
     * Peeks one line and rewinds with mark/reset, so the loop body still reads that line itself.
     */
    private boolean hasNext() throws IOException {
        reader.mark(50);
        try {
            return reader.readLine() != null;
        } finally {
            reader.reset();
        }
    }

    private void parse1DSpectra() throws Exception {
        // Domain settings are made once per time step; the same header object is then reused for
        // each location, with only its geometry changed.
        header.setDomainParameterIds(new String[]{frequencyParameter});
        header.setDomainUnits(new String[]{"Hz"});
        contentHandler.setDomainAxesValueResolutions(new float[]{frequencyValueResolution});

        contentHandler.setDomainAxesValues(new float[][]{frequencies});
        // Reallocated for each time step with one row per quantity and one cell per frequency.
        columns = new float[quantities.length][frequencies.length];

        for (int i = 0; i < locations.length; i++) {
            header.setGeometry(locations[i]);
            // Registers the quantity headers for this location under aliases 0 to
            // quantities.length - 1, which parse1DSpectrum selects by index.
            create1DHeaders();
            parse1DSpectrum(i);
        }
    }

    /**
     * Alias i is the header of quantity i at the current geometry, matching the column index used
     * in parse1DSpectrum.
     */
    private void create1DHeaders() {
        for (int i = 0; i < quantities.length; i++) {
            header.setParameterId(quantities[i]);
            header.setUnit(units[i]);
            contentHandler.createTimeSeriesHeaderAlias(i, header);
        }
    }

    /**
     * Expects a "LOCATION n" line with the 1-based location number, then one line per frequency
     * holding one value per quantity; the values are transposed into columns so each quantity
     * yields one array over all frequencies.
     */
    private void parse1DSpectrum(int locationIndex) throws Exception {
        String[] fields = reader.readLine(' ');
        if (!StringArrayUtils.equals(fields, new String[]{"LOCATION", TextUtils.toString(locationIndex + 1)}))
            throw new IOException("LOCATION " + (locationIndex + 1) + " expected;" + fields[0] + " " + fields[1]);
        // One resolution is shared by all quantities of this location and stays positive infinity
        // if every value is missing.
        float minResolution = Float.POSITIVE_INFINITY;
        char[] line = this.line;
        for (int frequencyIndex = 0; frequencyIndex < frequencies.length; frequencyIndex++) {
            int lineLength;
            // -2: line does not fit in the buffer, -1: end of file
            while ((lineLength = reader.readLine(line)) == -2)
                this.line = line = new char[line.length * 3 / 2];
            if (lineLength == -1)
                throw new EOFException();
            int previousSeparator = -1;
            int column = 0;
            // Letting pos reach lineLength makes the end of the line act as a separator; for "1.5
            // 2" the tokens are "1.5" (ended by the space at 3) and "2" (ended at 6), and the
            // space at 4 gives an empty token that is skipped.
            for (int pos = 0; pos <= lineLength; pos++) {
                if (line[pos] != ' ' && pos != lineLength) continue; // Value endings
                int tokenStart = previousSeparator + 1, tokenEnd = pos-1;
                // Leading or repeated spaces give an empty token, which only moves the separator
                // forward.
                if (tokenEnd < tokenStart) { previousSeparator = pos; continue; } // Skip sequential spaces
                if (tokenStart == lineLength) break; // Skip trailing spaces
                int tokenLength = tokenEnd - tokenStart + 1;

                float value = (float) TextUtils.parseDouble(line, tokenStart, tokenLength, '.');
                // Missing values, either unparsable (NaN) or equal to the quantity's exception
                // value, do not take part in the resolution.
                if (Float.isNaN(value) || value == exceptionValues[column]) {
                    value = Float.NaN;
                } else {
                    float valueResolution = TextUtils.getValueResolution(line, tokenStart, tokenLength, '.');
                    if (valueResolution < minResolution)
                        minResolution = valueResolution;
                }

                if (column >= quantities.length)
                    throw new IOException("More values than quantities expected;" + (column));
                // column++ moves to the next quantity, so the value's position on the line decides
                // its quantity.
                columns[column++][frequencyIndex] = value;
                previousSeparator = pos;
            }
            // A line with fewer values than quantities is rejected as well.
            if (column != quantities.length)
                throw new IOException("Value for every quantity expected;" + (column));
        }
        // Every quantity of this location is emitted with the same minimum resolution.
        for (int quantityIndex = 0; quantityIndex < quantities.length; quantityIndex++) {
            contentHandler.setTimeSeriesHeader(quantityIndex);
            contentHandler.setValueResolution(minResolution);
            contentHandler.setValues(columns[quantityIndex]);
            contentHandler.applyCurrentFields();
        }
    }

    /**
     * Only one quantity is handled in 2D mode; its header gets both domain axes, frequency in Hz
     * and direction in degree.
     */
    private void parse2DSpectra() throws Exception {
        contentHandler.setDomainAxesValueResolutions(new float[]{frequencyValueResolution,directionValueResolution});
        contentHandler.setDomainAxesValues(new float[][]{frequencies,directions});

        assert quantities.length == 1;
        header.setParameterId(quantities[0]);
        header.setUnit(units[0]);
        header.setDomainParameterIds(new String[]{frequencyParameter, directionParameter});
        header.setDomainUnits(new String[]{"Hz", "degree"});

        for (int i = 0; i < locations.length; i++) {
            header.setGeometry(locations[i]);
            // Set directly, not through an alias, because there is just one series per location.
            contentHandler.setTimeSeriesHeader(header);
            parse2DSpectrum();
        }
    }

    /**
     * Each location block starts with NODATA (all NaN), ZERO (all zeros) or FACTOR, followed by a
     * factor line and one row per frequency with one raw value per direction. Values are stored
     * row by row, at index frequencyIndex * directions.length + directionIndex; with 3 frequencies
     * and 4 directions the buffer has 12 cells and frequency 1, direction 2 lands at 6.
     */
    private void parse2DSpectrum() throws Exception {
        int size = frequencies.length * directions.length;
        if (buffer.length != size)
            buffer = new float[size];

        int tagIndex = parseTag("NODATA", "ZERO", "FACTOR");
        if (tagIndex == 0) {
            Arrays.fill(buffer, Float.NaN);
            contentHandler.setValues(buffer);
            contentHandler.applyCurrentFields();
            return;
        }
        if (tagIndex == 1) {
            Arrays.fill(buffer, 0);
            contentHandler.setValues(buffer);
            contentHandler.applyCurrentFields();
            return;
        }
        assert tagIndex == 2;

        // factor is given on the next line
        String factorLine = reader.readLine();
        if (factorLine == null)
            throw new EOFException();
        double factor = TextUtils.tryParseDouble(factorLine, Double.NaN);
        if (Double.isNaN(factor))
            throw new IOException("Number expected for factor;" + factorLine);
        assert exceptionValues.length == 1;
        // The marker is compared against the raw number before scaling.
        float noDataValue = exceptionValues[0];

        char[] line = this.line;
        int bufferIndex = 0;

        for (int frequencyIndex = 0; frequencyIndex < frequencies.length; frequencyIndex++) {
            int lineLength;
            // -2: line does not fit in the buffer, -1: end of file
            while ((lineLength = reader.readLine(line)) == -2)
                this.line = line = new char[line.length * 3 / 2];
            if (lineLength == -1)
                throw new EOFException();
            int previousSeparator = -1;
            int rowValueCount= 0;
            for (int pos = 0; pos <= lineLength; pos++) {
                if (line[pos] != ' ' && pos != lineLength) continue; // Value endings
                int tokenStart = previousSeparator + 1, tokenEnd = pos-1;
                if (tokenEnd < tokenStart) { previousSeparator = pos; continue; } // Skip sequential spaces
                if (tokenStart == lineLength) break; // Skip trailing spaces

                // Checked before writing, so one row can never spill into the next row's cells.
                if (rowValueCount>=directions.length)
                    throw new IOException("More values at row than directions");

                int tokenLength = tokenEnd - tokenStart + 1;
                float raw = (float) TextUtils.parseDouble(line, tokenStart, tokenLength, '.');
                float value;
                if (raw == noDataValue) {
                    value = Float.NaN;
                } else {
                    // Raw values are scaled by the block's factor, e.g. raw 125 with factor 0.001
                    // gives 0.125.
                    value = (float) (raw * factor);
                }

                buffer[bufferIndex++] = value;
                rowValueCount++;

                previousSeparator = pos;
            }
            // Rows that are too short are rejected too, which keeps the row-by-row layout intact.
            if (rowValueCount < directions.length)
                throw new IOException("Less values (" + rowValueCount+ ") at row than directions (" + directions.length + ")");
        }

        // The factor itself is reported as the value resolution of this block.
        contentHandler.setValueResolution((float) factor);
        contentHandler.setValues(buffer);
        contentHandler.applyCurrentFields();
    }

    /**
     * TIME is optional; when it is present the next line must give time coding "1", and when
     * absent the file is treated as stationary.
     */
    private void parseTimeCoding() throws Exception {
        stationary = parseOptionalTag("TIME")==-1;
        if (stationary)
            return;
        if (!TextUtils.equals(parseTextValue("time coding"), "1"))
            throw new IOException("Only time coding 1 is supported (ISO-notation)");
    }

    /**
     * LOCATIONS uses the handler's default datum and LONLAT uses WGS 1984; after the tag comes a
     * positive count and then that many lines of exactly two numbers, each becoming a point with z
     * = 0.
     */
    private void parseLocations() throws Exception {
        int tagIndex = parseTag("LOCATIONS", "LONLAT");
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException();
        int count = TextUtils.tryParseInt(fields[0], 0, fields[0].length(), -1);
        if (count <= 0)
            throw new IOException("Positive number expected for number of locations " + fields[0]);
        GeoDatum datum = tagIndex == 0 ? contentHandler.getDefaultGeoDatum() : GeoDatum.WGS_1984;
        locations = new GeoPoint[count];
        String[] coordinates = new String[3];
        for (int i = 0; i < locations.length; i++) {
            int coordinateCount = reader.readLine(' ',coordinates);
            if (coordinateCount != 2)
                throw new IOException("Two numbers expected for coordinate;" + coordinateCount);
            double x = TextUtils.tryParseDouble(coordinates[0], Double.NaN);
            if (Double.isNaN(x))
                throw new IOException("Number expected for x coordinate;" + coordinates[0]);
            double y = TextUtils.tryParseDouble(coordinates[1], Double.NaN);
            if (Double.isNaN(y))
                throw new IOException("Number expected for y coordinate;" + coordinates[1]);

            locations[i] = datum.createXYZ(x, y, 0);
        }
    }

    /**
     * The matched tag name (AFREQ or RFREQ) becomes the frequency parameter id; then a count line
     * and one value per line follow.
     */
    private void parseFrequencies() throws Exception {
        String[] tags = new String[]{"AFREQ", "RFREQ"};
        frequencyParameter = tags[parseTag(tags)];
        frequencies = new float[parseCount("frequencies")];
        frequencyValueResolution = parseDomainValues(frequencies, "frequencies");
    }

    /**
     * The direction block is optional; when absent, directions becomes empty, which selects 1D
     * mode. Only NDIR is accepted; CDIR is rejected.
     */
    private void parseDirections() throws Exception {
        String[] tags = new String[]{"NDIR", "CDIR"};
        int tagIndex = parseOptionalTag(tags);
        if (tagIndex == -1) {
            directionParameter = null;
            directions = Clasz.floats.emptyArray();
            return;
        }

        if (!"NDIR".equals(tags[tagIndex]))
            throw new UnsupportedOperationException(this.getClass().getSimpleName() + " only supports reading of nautical directions. Please use NDIR (nautical directions) instead of "+tags[tagIndex]+" in the data to import.");

        directionParameter = tags[tagIndex];

        directions = new float[parseCount("directions")];
        directionValueResolution = parseDomainValues(directions, "direction");
    }

    /**
     * Reads one value per line, taking the first space-separated token and ignoring the rest, and
     * returns the smallest value resolution across all lines.
     */
    private float parseDomainValues(float[] values, String description) throws IOException {
        float minResolution = Float.POSITIVE_INFINITY;
        char[] line = this.line;
        final LineReader reader = this.reader;
        for (int i = 0; i < values.length; i++) {
            int lineLength;
            // -2: line does not fit in the buffer, -1: end of file
            while ((lineLength = reader.readLine(line)) == -2)
                this.line = line = new char[line.length * 3 / 2];
            if (lineLength == -1)
                throw new EOFException();
            // Leading spaces are skipped; a line with only spaces is an error.
            int start = CharArrayUtils.indexOfNot(line, 0, lineLength, ' ');
            if (start == -1)
                throw new IOException(description + " expected");

            int length;
            int space = CharArrayUtils.indexOf(line, start, lineLength - start, ' ');
            if (space != -1)
                length = space - start;
            else
                length = lineLength - start;

            float valueResolution = TextUtils.getValueResolution(line, start, length,'.');
            if (valueResolution<minResolution)
                minResolution=valueResolution;

            try {
                values[i] = (float) TextUtils.parseDouble(line, start, length, '.');
            } catch (NumberFormatException e) {
                throw new IOException("Number expected for " + description + ";" + new String(line, start, length));
            }
        }
        return minResolution;
    }

    /**
     * After QUANT and a count, each quantity takes three lines: name, unit and exception value.
     * The fields are assigned only after all of them have been read.
     */
    private void parseQuantities() throws Exception {
        parseTag("QUANT");
        int count = parseCount("quantities");
        String[] quantityNames = new String[count];
        String[] unitNames = new String[count];
        float[] exceptions = new float[count];
        for (int i = 0; i < quantityNames.length; i++) {
            quantityNames[i] = parseTextValue("quantity");
            unitNames[i] = parseTextValue("unit");
            exceptions[i] = parseNumberValue("exception value");
        }
        quantities = quantityNames;
        units = unitNames;
        exceptionValues = exceptions;
    }

    /**
     * A stationary file uses timeZero; otherwise one line in yyyyMMdd.HHmmss is read in the
     * handler's default time zone.
     */
    private void parseDateTime() throws Exception {
        if (stationary) {
            contentHandler.setTime(timeZero);
            return;
        }
        String line = reader.readLine();
        if (line == null)
            throw new EOFException();
        contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd.HHmmss", line);
    }

    /**
     * Consumes the next line and returns the index of its first field in tags; any other first
     * field is an error.
     */
    private int parseTag(String... tags) throws Exception {
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException();
        assert fields.length > 0;
        int index = StringArrayUtils.indexOf(tags, fields[0]);
        if (index == -1)
            throw new IOException(TextUtils.join(tags, " or ") + " expected instead of " + fields[0]);
        return index;
    }

    /**
     * Marks the position before reading, so an unmatched line is rewound for the next step to read
     * again; in that case it returns -1.
     */
    private int parseOptionalTag(String... tags) throws Exception {
        reader.mark(80);
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException();
        assert fields.length > 0;
        int index = StringArrayUtils.indexOf(tags, fields[0]);
        if (index == -1)
            reader.reset();
        return index;
    }

    private int parseCount(String description) throws Exception {
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException();
        assert fields.length > 0;
        // An unparsable count yields -1, so it fails the same positive check as 0.
        int count = TextUtils.tryParseInt(fields[0], 0, fields[0].length(), -1);
        if (count <= 0)
            throw new IOException("Positive number expected for number of " + description + ";" + fields[0]);
        return count;
    }

    private String parseTextValue(String description) throws Exception {
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException(description + " is missing");
        assert fields.length > 0;
        return fields[0];
    }

    /**
     * Reads the first field of the next line as a number and throws if it cannot be parsed.
     */
    private float parseNumberValue(String description) throws Exception {
        String[] fields = reader.readLine(' ');
        if (fields == null)
            throw new EOFException();
        assert fields.length > 0;
        float value = (float) TextUtils.tryParseDouble(fields[0], Double.NaN);
        if (Double.isNaN(value))
            throw new IOException("Number expected for " + description + ";" + fields[0]);
        return value;
    }

    /**
     * Used only for stationary files, where no date line precedes the blocks.
     */
    @Override
    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }
}
