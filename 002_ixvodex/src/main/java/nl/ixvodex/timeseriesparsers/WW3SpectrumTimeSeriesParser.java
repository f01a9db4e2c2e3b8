/*
 * Reads a WAVEWATCH III spectral text file and feeds it to a time series content handler. The
 * first header line gives the counts of frequencies, directions and locations. The frequency and
 * direction lists follow, and they set the two domain axes on the handler once, before any series
 * is emitted. After that the file repeats blocks of one time line followed by one spectrum per
 * location. Each spectrum becomes its own header with position and id, plus a
 * frequency-by-direction value array. The reader, handler, axis arrays and a reused value buffer
 * are kept in fields, so the private steps must run in the order parse calls them.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class WW3SpectrumTimeSeriesParser implements TextParser<TimeSeriesContentHandler>, TimeZeroConsumer {
    private LineReader reader = null;
    private TimeSeriesContentHandler contentHandler = null;
    private long timeZero = 0;
    /**
     * When true, each time block is stamped with the value from setTimeZero instead of a time line
     * read from the file.
     */
    private boolean stationary = false;
    private GeoPoint[] locations;
    private String frequencyParameter = null;
    private float[] frequencies;
    /**
     * Stays NaN until parseFrequencies stores the smallest resolution found among the frequency
     * tokens; the direction resolution works the same way.
     */
    private float frequencyValueResolution = Float.NaN;
    private String directionParameter = null;
    private float[] directions;
    private float directionValueResolution = Float.NaN;
    private DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
    /**
     * Holds one spectrum; it is reallocated only when the frequency-by-direction size changes and
     * is handed to the content handler after each spectrum.
     */
    private float[] buffer;

    @Override
    public void parse(LineReader reader, String filename, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;
        buffer = Clasz.floats.emptyArray();


        // These reader settings hold for every later read, so no later step sees '$' lines or
        // blank lines.
        reader.setCommentLinePrefix('$');
        reader.setSkipEmptyLines(true);

        // Tokens 3, 4 and 5 of this header line give the frequency, direction and location counts,
        // which size every array that follows.
        String[] tokens = reader.readLine(' ');
        if (tokens.length == 0 || !TextUtils.containsIgnoreCase(tokens[0], "WAVEWATCH") || !TextUtils.equals(tokens[1], "III"))
            throw new IOException("File should start with text WAVEWATCH III");

        int frequencyArrayLength = Integer.parseInt(tokens[3]);
        int directionArrayLength = Integer.parseInt(tokens[4]);
        int locationArrayLength = Integer.parseInt(tokens[5]); //number of locations
        frequencies = new float[frequencyArrayLength];
        directions = new float[directionArrayLength];
        locations = new GeoPoint[locationArrayLength];

        // Frequencies must be read before directions, and both must be read before the first time
        // block, because the file lists them in that order and the buffer size depends on them.
        parseFrequencies(frequencies);
        parseDirections(directions);
        contentHandler.setDomainAxesValueResolutions(new float[]{frequencyValueResolution, directionValueResolution});
        contentHandler.setDomainAxesValues(new float[][]{frequencies, directions});

        // Each pass reads one time line, then exactly locations.length spectra; if the file ends
        // inside a block, an EOFException is thrown.
        while (hasNext()) {
            parseDateTime();
            for (int i = 0; i < locations.length; i++) {
                parseSpectrum(i);
            }
        }
    }


    private void parseSpectrum(int i) throws Exception {
        String line = reader.readLine();
        if (line == null)
            throw new EOFException();
        GeoDatum geoDatum = GeoDatum.WGS_1984;
        // Fixed columns: latitude is in characters 13 to 18, longitude in 19 to 25, and the
        // location id in 1 to 10.
        double lat = Double.valueOf(line.substring(13, 19));
        double lon = Double.valueOf(line.substring(19, 26));
        // createXYZ takes longitude first, so the two parsed columns are swapped here, and z is
        // fixed at 0.
        locations[i] = geoDatum.createXYZ(lon, lat, 0);

        // A new header is built for every spectrum, carrying the id from columns 1 to 10 and this
        // location's point.
        header = new DefaultTimeSeriesHeader();
        header.setParameterId("EnDens");
        //todo what is the unit in case of variable power spectrum?:
        header.setUnit("J/m2/Hz/degr");
        header.setDomainParameterIds(new String[]{frequencyParameter, directionParameter});
        header.setDomainUnits(new String[]{"Hz", "degree"});
        String rowId = line.substring(1, 11);
        header.setLocationId(rowId);
        header.setGeometry(locations[i]);
        //todo what about zLocation

        contentHandler.setTimeSeriesHeader(header);

        parseSpectrumValues();
    }

    private void parseSpectrumValues() throws Exception {
        // For example, 25 frequencies and 24 directions give 600 values per spectrum.
        int bufferLength = frequencies.length * directions.length;
        if (buffer.length != bufferLength)
            buffer = new float[bufferLength];
        // Any cell the parser does not fill stays NaN rather than keeping a value from the
        // previous spectrum.
        Arrays.fill(buffer, Float.NaN);

        parseSpectrumValues(buffer);
        contentHandler.setValues(buffer);

        // Commits the series, using the time from parseDateTime, the header set in parseSpectrum
        // and the values just set.
        contentHandler.applyCurrentFields();

    }

    private void parseFrequencies(float[] frequencies) throws Exception {
        frequencyParameter = "Frequency";

        frequencyValueResolution = parseValues(frequencies);
    }

    private void parseDirections(float[] directions) throws Exception {
        //degree is default for domain units
        directionParameter = "Direction";

        directionValueResolution = parseValues(directions);

        // Once any converted value is larger than the one before it, that value and all later ones
        // are lowered by 360. For example, radians π/2, 0 and about 6.11 become 270, 180 and 530,
        // and the last is lowered to 170, giving a sequence that keeps falling.
        boolean increasingValue = false;
        final int fullCircleDegrees = 360;
        for (int i = 0; i < directions.length; i++) {
            // radians to degrees
            directions[i] = (float) (directions[i] * 57.29577951308232);
            directions[i] += fullCircleDegrees / 2.0f;
            if (i > 0 && directions[i - 1] < directions[i])
                increasingValue = true;
            if (increasingValue)
                directions[i] -= fullCircleDegrees;
        }
    }

    /**
     * Tokens arrive frequency-first, with i0 running over frequencies and i1 over directions. The
     * formula reduces to directionSize*i0 + (directionSize-1-i1), so each frequency row is stored
     * with its directions reversed. For example, with 24 directions, the first token goes to index
     * 23 and the second to index 47.
     */
    private float parseSpectrumValues(float[] buffer) throws IOException {
        String[] tokens;
        float valueResolution = Float.POSITIVE_INFINITY;
        int size = frequencies.length;
        int directionSize = directions.length;
        int i0 = 0, i1 = 0;

        for (int index = 0; index < buffer.length; ) {
            tokens = reader.readLine(' ');
            for (int n = 0; n < tokens.length; n++) {
                float res = TextUtils.getValueResolution(tokens[n], '.');
                if (res < valueResolution)
                    valueResolution = res;

                float value = (float) TextUtils.parseDouble(tokens[n]);
                // values are stored with the direction order reversed per frequency row
                buffer[Math.abs((i0) * directionSize + i1 - ((directionSize * (i0 + 1)) - 1)) + directionSize * i0] = value;
                i0++;
                if (i0 >= size) {
                    i0 = 0;
                    i1++;
                }
                index++;

            }
        }

        return valueResolution;
    }

    /**
     * Reads whitespace-separated tokens across as many lines as needed to fill values. It returns
     * the smallest token resolution, or POSITIVE_INFINITY for an empty array.
     */
    private float parseValues(float[] values) throws IOException {
        String[] tokens;
        float valueResolution = Float.POSITIVE_INFINITY;

        for (int index = 0; index < values.length; ) {
            tokens = reader.readLine(' ');

            for (int i = 0; i < tokens.length; i++) {
                float res = TextUtils.getValueResolution(tokens[i], '.');
                if (res < valueResolution)
                    valueResolution = res;
                values[index++] = (float) TextUtils.parseDouble(tokens[i]);
            }
        }
        return valueResolution;
    }

    /**
     * Looks ahead one line and then resets the reader, so the caller can tell whether another time
     * block follows without using up its first line.
     */
    private boolean hasNext() throws IOException {
        reader.mark(50);
        try {
            return reader.readLine() != null;
        } finally {
            reader.reset();
        }
    }

    private void parseDateTime() throws Exception {
        if (stationary) {
            contentHandler.setTime(timeZero);
        } else {
            String line = reader.readLine();
            if (line == null)
                throw new EOFException();
            // The time line is parsed as "yyyyMMdd HHmmss" in the handler's default time zone.
            contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyyMMdd HHmmss", line);
        }
    }

    public void setTimeZero(long timeZero) {
        this.timeZero = timeZero;
    }
}
