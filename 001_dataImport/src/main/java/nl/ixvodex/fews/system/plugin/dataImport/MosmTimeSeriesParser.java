/*
 * Reads a fixed-layout text file series by series and hands each whole-hour series to a
 * TimeSeriesContentHandler as three one-row grids of 65 zeta, 30 u and 36 v values. parse stores
 * the handler and wraps the line reader. parseFile then builds the three geometries, skips three
 * lines and loops over blocks until it reads a line starting with "*" or an empty line. Each block
 * is one header line followed by 7 zeta, 3 u and 4 v value lines, and all of them are read even
 * when the block is not handed over. putDataIntoTimeSeriesHandler builds the header and reverses
 * rows for a south-west start point.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GridUtils;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.geodatum.Wgs1984Point;
import nl.ixvodex.util.io.FixedWidthReader;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

public class MosmTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {
	private static final Logger log = Logger.getLogger(MosmTimeSeriesParser.class);

	public static final String readerType = "MoSM";

	/**
	 * Holds "NW" or "SW" in any letter case once the constructor has run;
	 * putDataIntoTimeSeriesHandler compares it to decide whether rows are reversed.
	 */
	private String gridStartPoint = "NW";

	private FixedWidthReader reader = null;

	/**
	 * Built by createGeometries at the start of every parseFile; each has one row and as many
	 * columns as its value array, so the size check in putDataIntoTimeSeriesHandler passes.
	 */
	private RegularGridGeometry zGridGeometry;
	private RegularGridGeometry uGridGeometry;
	private RegularGridGeometry vGridGeometry;

	/**
	 * Set by parse before parseFile runs; putDataIntoTimeSeriesHandler relies on it being set.
	 */
	private TimeSeriesContentHandler contentHandler;

	public MosmTimeSeriesParser(String gridStartPoint) {
		if (gridStartPoint == null)
			throw new IllegalArgumentException("gridStartPoint == null");
		if (!gridStartPoint.equalsIgnoreCase("NW") && !gridStartPoint.equalsIgnoreCase("SW"))
			throw new IllegalArgumentException("gridStartPoint must be NW or SW. Only flipping from SW supported !");

		// With "SW" the rows of every grid are reversed before they are handed over; "NW" leaves
		// them in the order they were read.
		this.gridStartPoint = gridStartPoint;
	}

	/* Read a file and parse the contents.
	 */
	public void parse(LineReader reader, String virtualFileName, TimeSeriesContentHandler contentHandler) throws
			 IOException {
		this.contentHandler = contentHandler;
		this.reader = new FixedWidthReader(reader);
		parseFile();

	}

	private void parseFile() throws IOException {
		// u example: Series:        40        4  1  1 2006
		//			  91      91     96     93     88     85     83     83     79     78
		//

		// v example: Series:        41        4  1  1 2006   900  0   0
		//            38      48     52     24      6      0      0      0      0      0
		//

		// zeta example: Series:        42        4  1  900                                         0   0
		//                  -6      -6     -5     -5     -5     -4     -4     -4     -4     -3
		//

		boolean finished = false;

		int nSerie = 0;
		String line;
		String[] fields;
		long time = 0;
		long forecastDateInMillies = 0;
		boolean wholeHour = false;
		// Value lines hold up to 10 fields of 8 characters each, and a value's flat index is row *
		// 10 + column, e.g. the 4th value on the 3rd zeta line lands at index 2 * 10 + 3 = 23.
		final int nColsPerLine = 10;
		final int nColsPerValue = 8;
		// Seven zeta lines give room for 70 indices but the array holds 65, so the last zeta line
		// can carry at most 5 values; in the same way u uses 3 lines for 30 values and v 4 lines
		// for 36.
		final int nZColumns = 65;
		final int nZRows = 7;
		float[] zFloatValues = new float[nZColumns];
		final int nUColumns = 30;
		final int nURows = 3;
		float[] uFloatValues = new float[nUColumns];
		final int nVColumns = 36;
		final int nVRows = 4;
		float[] vFloatValues = new float[nVColumns];

		createGeometries();
		for (int i = 0; i < 3; i++) {
			// skip first three lines, they do not contain anything usefull
			reader.readLine();
		}

		// Each pass reads one series header line plus its 14 value lines.
		while (!finished) {
			wholeHour = false;
			nSerie++;

			line = reader.readLine();
			// A line starting with "*" or an empty line ends parsing; nothing after it is read.
			if (line.startsWith("*") || line.length() == 0) {
				finished = true;
			} else {
				// split the series line (e.g. Series:       20       9 12  4 2005   290  0   0)
				fields = TextUtils.split(line, ' ');
				TextUtils.trimElements(fields);

				// Five fields give hour offset, hour, day, month and year, and always count as a
				// whole hour; with six fields the sixth is the minutes and only 0 counts. Any
				// other field count leaves wholeHour false, so the block is read but not handed
				// over and time keeps the previous series' value.
				if (fields.length == 5) {
					wholeHour = true;
					int nHour = Integer.parseInt(fields[0]);
					forecastDateInMillies = createStartDate2(fields);
					// E.g. fields 40, 4, 1, 1, 2006 give a forecast time of hour 4 on day 1 of
					// month 1, 2006, and a value time 40 * 3600000 = 144000000 ms later; the L
					// suffixes keep the product in long arithmetic.
					time = forecastDateInMillies + nHour * 3600L * 1000L;
				} else if (fields.length == 6) { // if minutes == 0 -> whole hour
					if (Integer.parseInt(fields[5]) == 0)
						wholeHour = true;
					int nHour = Integer.parseInt(fields[0]);
					forecastDateInMillies = createStartDate2(fields);
					time = forecastDateInMillies + nHour * 3600L * 1000L;
				}

				// Read  zeta values and put them in time series content handler
				// Read 7 lines with zeta values (e.g.          27    26    25    23    21    18    15    10 ...)
				for (int i = 0; i < nZRows; i++) {
					line = reader.readLine();
					// Cuts the line into 8-character fields; after trimming, the first empty field
					// ends the row, so a short line fills fewer slots.
					fields = TextUtils.split(line, nColsPerValue);
					TextUtils.trimElements(fields);
					for (int j = 0; j < fields.length; j++) {
						String valueString = fields[j];
						if (valueString.length() > 0) {
							zFloatValues[i * nColsPerLine + j] = TextUtils.parseFloat(valueString);
						} else
							break;
					}
				}
				// The values are read even when the hour is not whole, so the next read starts at
				// the following block.
				if (wholeHour)
					putDataIntoTimeSeriesHandler("SurgeLevel", "MoSM1", "m", time, forecastDateInMillies, zFloatValues,
												 zGridGeometry);


				// Read  u values and put them in time series content handler
				// Read 3 lines with u values (e.g.          5     37    69    86    94    95    91    83    74    65 ...)
				for (int i = 0; i < nURows; i++) {
					line = reader.readLine();
					fields = TextUtils.split(line, nColsPerValue);
					TextUtils.trimElements(fields);
					for (int j = 0; j < fields.length; j++) {
						String valueString = fields[j];
						if (valueString.length() > 0) {
							uFloatValues[i * nColsPerLine + j] = TextUtils.parseFloat(valueString);
						} else
							break;
					}
				}

				if (wholeHour)
					putDataIntoTimeSeriesHandler("UWind", "MoSM2", "m/s", time, forecastDateInMillies, uFloatValues,
												 uGridGeometry);

				// Read  v values and put them in time series content handler
				// Read 4 lines with v values (e.g.          38    46   122   115    60    13     1     0     0     0 ...)
				for (int i = 0; i < nVRows; i++) {
					line = reader.readLine();
					fields = TextUtils.split(line, nColsPerValue);
					TextUtils.trimElements(fields);
					for (int j = 0; j < fields.length; j++) {
						String valueString = fields[j];
						if (valueString.length() > 0) {
							vFloatValues[i * nColsPerLine + j] = TextUtils.parseFloat(valueString);
						} else
							break;
					}
				}

				if (wholeHour)
					putDataIntoTimeSeriesHandler("VWind", "MoSM3", "m/s", time, forecastDateInMillies, vFloatValues,
												 vGridGeometry);

			}
		}
	}

	/**
	 * The forecast time set here is the series' start date; the value time is set on the handler
	 * separately.
	 */
	private TimeSeriesHeader createTimeSeriesHeader(String parId, String locId, String unit, long externalForecastTime) {
		DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader();

		// Creates and sets new TimeSeriesHeader
		timeSeriesHeader.setLocationId(locId);
		timeSeriesHeader.setParameterId(parId);
		timeSeriesHeader.setUnit(unit);
		timeSeriesHeader.setForecastTime(externalForecastTime);

		return timeSeriesHeader;
	}

	/**
	 * Hands a grid over only when the array length equals the geometry's cell count; otherwise it
	 * logs an error and drops the grid.
	 */
	private void putDataIntoTimeSeriesHandler(String parId, String locId, String unit, long time, long forecastTime,
											  float[] values, Geometry geometry) throws IOException {
		if (values.length == geometry.size()) {
			if (locId.equalsIgnoreCase("MoSM1")) {
				int i = 0;
			}
			TimeSeriesHeader timeSeriesHeader = createTimeSeriesHeader(parId, locId, unit, forecastTime);
			contentHandler.setTimeSeriesHeader(timeSeriesHeader);

			// Time, geometry and values are set only when the handler accepts the header for some
			// time.
			if (!contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
				// values is the array that parseFile reuses for the next series, and its rows are
				// reversed through GridUtils before the handler receives it.
				if (gridStartPoint.equalsIgnoreCase("SW"))
					GridUtils.reverseOrderRows(values, geometry);
				contentHandler.setTime(time);
				contentHandler.setGeometry(geometry);
				contentHandler.setCoverageValues(values);
				contentHandler.applyCurrentFields();
			}
		} else
			log.error("SurgeLevel/MoSM1: number of values (" + values.length + ") read from the file " +
					  "is not the same as number of cells (" + geometry.size() + ") in the grid geometry !");
	}


	/**
	 * Reads fields 1 to 4 as hour, day, month and year; minutes and seconds are fixed at zero, so
	 * a sixth minutes field never moves the time.
	 */
	private long createStartDate2(String[] fields) {
		int hour = Integer.parseInt(fields[1]);
		int day = Integer.parseInt(fields[2]);
		int month = Integer.parseInt(fields[3]);
		int year = Integer.parseInt(fields[4]);

		return DateUtils.getTime(year, month, day, hour, 0, 0);
	}

	private void createGeometries() {
		GeoDatum geoDatum = GeoDatum.WGS_1984;
		double cellWidth = 1;
		double cellHeight = cellWidth;
		int nrRows = 1;
		int nrCols = 1;
		// All three grids share this first cell centre and cells of size 1 in WGS 1984, with the
		// centre offset half a cell from the given coordinates.
		GeoPoint firstCellCenter = new Wgs1984Point(-11.916667 - cellHeight / 2, 62.944443 + cellWidth / 2);
		nrCols = 65;
		// nrRows stays 1, so the sizes of the three geometries equal their column counts: 65, 30
		// and 36.
		zGridGeometry = RegularGridGeometry.create(geoDatum, firstCellCenter, cellWidth, cellHeight, nrRows, nrCols);

		nrCols = 30;
		uGridGeometry = RegularGridGeometry.create(geoDatum, firstCellCenter, cellWidth, cellHeight, nrRows, nrCols);

		nrCols = 36;
		vGridGeometry = RegularGridGeometry.create(geoDatum, firstCellCenter, cellWidth, cellHeight, nrRows, nrCols);

	}

}
