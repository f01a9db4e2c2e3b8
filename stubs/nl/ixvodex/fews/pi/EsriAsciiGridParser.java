// Stand-in for the host's ESRI (ArcInfo) ASCII grid parser: reads the header (ncols, nrows, xllcorner or
// xllcenter, yllcorner or yllcenter, cellsize, optional NODATA_value) and nrows rows of ncols values from north
// to south, and hands one grid at the time set beforehand to the content handler. Values on a row are separated
// by blanks and/or the separator character.
package nl.ixvodex.fews.pi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class EsriAsciiGridParser implements TextParser<TimeSeriesContentHandler> {
    private long time = Long.MIN_VALUE;
    private char separatorChar = ' ';

    public void setTime(long time) {
        this.time = time;
    }

    public void setSeparatorChar(char separatorChar) {
        this.separatorChar = separatorChar;
    }

    @Override
    public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws Exception {
        if (time == Long.MIN_VALUE) throw new IOException("No time set for ASCII grid " + virtualFileName);
        Map<String, String> header = new HashMap<>();
        ArrayList<String> values = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.trim().replace(separatorChar, ' ').trim().split(" +");
            if (fields[0].isEmpty()) continue;
            if (values.isEmpty() && Character.isLetter(fields[0].charAt(0))) {
                if (fields.length < 2) throw new IOException("No value for " + fields[0] + " at " + reader.getFileAndLineNumber());
                header.put(fields[0].toLowerCase(Locale.ROOT), fields[1]);
                continue;
            }
            for (String field : fields) values.add(field);
        }
        int cols = Integer.parseInt(get(header, "ncols"));
        int rows = Integer.parseInt(get(header, "nrows"));
        double cellSize = Double.parseDouble(get(header, "cellsize"));
        boolean corner = header.containsKey("xllcorner");
        double x = Double.parseDouble(get(header, corner ? "xllcorner" : "xllcenter")) + (corner ? cellSize / 2 : 0);
        double y = Double.parseDouble(get(header, corner ? "yllcorner" : "yllcenter")) + (corner ? cellSize / 2 : 0) + (rows - 1) * cellSize;
        if (values.size() != rows * cols) throw new IOException("Expected " + rows * cols + " values but found " + values.size() + " in " + virtualFileName);
        float[] grid = new float[values.size()];
        for (int i = 0; i < grid.length; i++) grid[i] = Float.parseFloat(values.get(i));
        if (header.containsKey("nodata_value")) contentHandler.addMissingValue(Float.parseFloat(header.get("nodata_value")));
        contentHandler.setTime(time);
        contentHandler.setGeometry(RegularGridGeometry.create(contentHandler.getDefaultGeoDatum(), contentHandler.getDefaultGeoDatum().createXYZ(x, y, 0), cellSize, cellSize, rows, cols));
        contentHandler.setCoverageValues(grid);
        contentHandler.applyCurrentFields();
    }

    private static String get(Map<String, String> header, String key) throws IOException {
        String res = header.get(key);
        if (res == null) throw new IOException("ASCII grid header has no " + key);
        return res;
    }
}
