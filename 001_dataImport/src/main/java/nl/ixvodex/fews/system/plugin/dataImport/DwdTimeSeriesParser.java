/*
 * Parses DWD grid files into coverage time series, block by block. read() loops calling
 * readHeader() for each header line. readData() then picks the run-length (compressed) reader or
 * the fixed-width (uncompressed) reader, depending on whether the header gave a pair count. The
 * filled grid goes to the content handler at the forecast time plus the header's hour offset.
 * Header values are kept in instance fields that readHeader() resets and that the data readers and
 * getCurrentTime() then read, so these calls must run in that order for each block. The first
 * geometry seen and the set of parameters already started are kept across blocks for the life of
 * the instance.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

/**
 * Reads the DWD time series format. <br/>
 * Each block starts with a header line: JJMMDDHHmm EEEE IIII LLLL <br/>
 * JJ - last two digits of year <br/>
 * MM - month 01 - 12 <br/>
 * DD - day of month 01 - 31 <br/>
 * HH - hour 00 - 23 <br/>
 * mm - minute <br/>
 * EEEE - element (parameter id) <br/>
 * IIII - hours since the forecast time <br/>
 * LLLL - number of compressed (count, value) pairs; when missing the data is uncompressed
 */
public class DwdTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
    /**
     * Width of one compressed (count, value) field; the constructor accepts only 8, 9 or 10, and
     * the first COMP_WIDTH / 2 characters hold the count.
     */
    private final int COMP_WIDTH;
    /**
     * Width of one value field in uncompressed data lines.
     */
    private final int UNCOMP_WIDTH = 5;
    /**
     * NW or SW, compared case-insensitively; SW makes read() reverse the rows of each grid before
     * delivery.
     */
    private String gridStartPoint = "NW";

    // Values read from header
    private long headerTime;
    private String headerId;
    /**
     * Stays -1 when the IIII field of the header is blank.
     */
    private int headerHoursSinceStart;
    /**
     * Stays -1 when the LLLL field is blank, which selects uncompressed reading; a value of 0
     * reads no pairs and leaves the grid all zero.
     */
    private int headerNumberPairs;
    /**
     * Parses the first ten header characters; parse() sets its time zone and turns leniency off
     * before any header is read.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm");

    private LineReader reader;
    private TimeSeriesContentHandler contentHandler;
    /**
     * First non-null overruling geometry seen; used for later blocks for which the handler gives
     * none.
     */
    private Geometry firstGeometry = null;
    /**
     * Records parameter ids that already had a block, so the empty grid at the forecast time is
     * written at most once per parameter; key and value are both the id.
     */
    private HashMap wantedParameterList = new HashMap();

    /**
     * Validates both settings up front, so a bad width or start point fails before any file is
     * read.
     */
    public DwdTimeSeriesParser(int compressedDataColumnWidth, String gridStartPoint) {
        if (compressedDataColumnWidth != 8 && compressedDataColumnWidth != 9 && compressedDataColumnWidth != 10) {
            throw new IllegalArgumentException("Unsupported compressed column width: " + compressedDataColumnWidth);
        }
        this.COMP_WIDTH = compressedDataColumnWidth;
        if (gridStartPoint == null) {
            throw new IllegalArgumentException("gridStartPoint == null");
        }

        if (!gridStartPoint.equalsIgnoreCase("NW") && !gridStartPoint.equalsIgnoreCase("SW")) {
            throw new IllegalArgumentException("gridStartPoint must be NW or SW. Only flipping from SW supported !");
        } else {
            this.gridStartPoint = gridStartPoint;
        }
    }

    @Override
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        this.reader = reader;
        this.contentHandler = contentHandler;

        // Header dates are read in the handler's default time zone, and strict parsing makes a
        // field such as month 13 a ParseException instead of rolling it over.
        dateFormat.setTimeZone(this.contentHandler.getDefaultTimeZone());
        dateFormat.setLenient(false);
        read();
    }

    private void read() throws Exception {
        // read all pages from file;
        while (true) {
            // readHeader() returns true at end of input or at a blank line, and either one ends
            // all parsing.
            if (readHeader()) {
                break;
            }
            //header read, now do events;
            DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();
            timeSeriesHeader.setParameterId(headerId);
            timeSeriesHeader.setForecastTime(headerTime);

            contentHandler.setTimeSeriesHeader(timeSeriesHeader);
            try {

                Geometry geometry = contentHandler.getOverrulingGeometry();
                // Set only while still null, so the first non-null geometry becomes the fallback;
                // if earlier blocks had none, later blocks keep trying.
                if (firstGeometry == null) {
                    firstGeometry = geometry;
                }
                if (geometry == null) {
                    if (firstGeometry != null) {
                        geometry = firstGeometry;
                    } else {
                        throw new IOException("DWD time series parser requires a grid geometry at least for the first parameter (i.e."
                                + headerId + ") in the DWD-file" + " in the case that all grid geometrys are the same. "
                                + "Otherwise the grid geometrys for each parameter must be specified.");
                    }
                }
                float[] data;
                // Data is read before the rejection check so the reader always moves past this
                // block's lines, even when the handler rejects it; otherwise the next header would
                // be read from data lines.
                data = readData(geometry);
                if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
                    Object hdrId = wantedParameterList.get(headerId);
                    if (hdrId == null) {
                        // first block of this parameter does not start at the forecast time: write an empty grid at the forecast time
                        if (headerHoursSinceStart > 0) {
                            contentHandler.setTime(headerTime);
                            contentHandler.setCoverageValues(null);
                            contentHandler.applyCurrentFields();
                        }
                        wantedParameterList.put(headerId, headerId);
                    }
                    // DWD files are written from SW to NW per row, while FEWS requires NW to SW per row !
                    if (gridStartPoint.equalsIgnoreCase("SW")) {
                        GridUtils.reverseOrderRows(data, geometry);
                    }
                    contentHandler.setTime(getCurrentTime());
                    contentHandler.setGeometry(geometry);
                    contentHandler.setCoverageValues(data);
                    contentHandler.applyCurrentFields();
                }
            } catch (IOException e) {
                // Rewraps with the reader's current file and line so the failing block can be
                // located.
                throw new IOException("Error while reading data (file, line number): " + reader.getFileAndLineNumber(), e);
            }
        }
    }

    private long getCurrentTime() {
        // headerHoursSinceStart * 3600 is int arithmetic and the * 1000L step is long; for 6 hours
        // that gives 21,600 and then 21,600,000 ms added to the forecast time.
        return headerTime + headerHoursSinceStart * 3600 * 1000L;
    }

    private float[] readData(final Geometry geometry) throws Exception {
        final int gridSize = geometry.size();
        final float[] gridData;
        gridData = new float[gridSize];
        // -1 means the LLLL field was blank in the header.
        if (headerNumberPairs > -1) {
            readCompressedData(gridData);
        } else {
            readUnCompressedData(gridData);
        }
        return gridData;
    }

    private void readUnCompressedData(float[] data) throws Exception {
        int cellCount = 0;
        while (cellCount < data.length) {
            String line = reader.readLine();
            // Running out of lines before every cell is filled is an error.
            if (line == null) {
                throw new Exception("Incorrect number of data values found expected " + data.length + " but found " + cellCount);
            }
            // Each field is 5 characters wide; a blank field counts as 0, and values are read as
            // whole numbers and stored as floats.
            String[] fields = TextUtils.split(line, UNCOMP_WIDTH);
            for (int i = 0; i < fields.length; i++) {
                String valueString = fields[i].trim();
                // More values than cells remaining is also an error, so the lines must fill the
                // grid exactly.
                if (cellCount >= data.length) {
                    throw new Exception("Incorrect number of data values found expected " + data.length + " but found more");
                }
                if (valueString.length() == 0) {
                    data[cellCount++] = 0.0f;
                } else {
                    data[cellCount++] = Integer.parseInt(valueString);
                }
            }
        }
    }

    private void readCompressedData(float[] data) throws Exception {
        int cellCount = 0;
        // Example with width 9: characters 0-3 hold the count and characters 4-8 hold the value.
        final int halfCompWidth = this.COMP_WIDTH / 2;
        int tuppleCount = 0;
        while (tuppleCount < headerNumberPairs) {
            String line = reader.readLine();
            if (line == null) {
                throw new Exception("Incorrect number of data pairs found expected " + headerNumberPairs + " but found " + tuppleCount);
            }
            String[] tuppleStrings = TextUtils.split(line, this.COMP_WIDTH);

            for (int i = 0; i < tuppleStrings.length; i++) {
                if (tuppleCount >= headerNumberPairs) {
                    throw new Exception("Incorrect number of data pairs found expected " + headerNumberPairs + " but found more.");
                }

                int nrCells = 0;
                int value = 0;
                String s = null;
                try {
                    s = tuppleStrings[i].substring(0, halfCompWidth).trim();
                    // A blank count means 0 cells and a blank value means 0; either way the pair
                    // still counts toward headerNumberPairs.
                    if (s.length() > 0) {
                        nrCells = Integer.parseInt(s);
                    }
                    s = tuppleStrings[i].substring(halfCompWidth).trim();
                    if (s.length() > 0) {
                        value = Integer.parseInt(s);
                    }
                } catch (NumberFormatException e) {
                    // The number reported is i, the field's position within the current line.
                    throw new Exception("Error occurred during parsing integer " + s + ", tupple count " + i);
                }
                // Each pair fills the next nrCells cells with value; for example, pairs (3, 7)
                // then (2, 0) set cells 0-2 to 7 and cells 3-4 to 0. Cells not reached after the
                // last pair stay 0 from array creation.
                final int endIndex = cellCount + nrCells;
                if (endIndex > data.length) {
                    throw new Exception("Incorrect number of data cells found, expected " + data.length + " but found more.");
                }
                Arrays.fill(data, cellCount, endIndex, value);
                cellCount = endIndex;
                tuppleCount++;
            }
        }
    }

    private boolean readHeader() throws Exception {
        // Reset so a blank field in this header leaves -1 or null instead of the previous block's
        // value.
        headerHoursSinceStart = -1;
        headerId = null;
        headerNumberPairs = -1;
        headerTime = -1;
        // Read header line
        String header = reader.readLine();
        // true signals to read() that there are no more blocks.
        if (header == null || header.trim().length() == 0) {
            return true;
        }
        // Columns below are counted after trimming: 0-9 date, 10-13 element, 14-17 hours, 18
        // onward pair count; fewer than 18 characters is rejected.
        header = header.trim();
        if (header.length() < 18) {
            throw new Exception("Format of " + " header incorrect.");
        }
        String s = header.substring(0, 10).trim();
        try {
            Date date = dateFormat.parse(s);
            headerTime = date.getTime();
        } catch (ParseException e) {
            throw new Exception("Incorrect date in header.");
        }
        headerId = header.substring(10, 14).trim();
        try {
            s = header.substring(14, 18).trim();
            if (s.length() > 0) {
                headerHoursSinceStart = Integer.parseInt(s);
            }
            s = header.substring(18).trim();
            if (s.length() > 0) {
                headerNumberPairs = Integer.parseInt(s);
            }
        } catch (NumberFormatException e) {
            throw new Exception("Error occurred during parsing integer " + s);
        }
        return false;
    }
}
