/*
 * Holds the grid description read from an IDF header and turns it into a coverage geometry. The
 * nine constructor values are fixed, while the package-private fields are filled in afterwards by
 * IDFHeaderFactory, so cell sizes, top and bottom values and data type are only meaningful once
 * that factory has finished. Equidistant grids use the single columnWidth and rowHeight, others
 * the per-column and per-row arrays. getGeometry picks a regular or a rectangular grid geometry on
 * that same flag and, when top and bottom values are used, gives every cell the same top and the
 * same bottom.
 */
package nl.ixvodex.timeseriesparsers;

import java.util.Arrays;

import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.RectangularGridGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

public class IDFHeader {
	private final int numberOfColumns;
	private final int numberOfRows;
	private final float lowerLeftX;
	private final float lowerLeftY;
	private final float upperRightX;
	private final float upperRightY;
	private final float minimumDataValue;
	private final float maximumDataValue;
	private final float noDataValue;
	/**
	 * For equidistant grids the width of every column; for other grids the factory stores the
	 * smallest entry of columnWidths here.
	 */
	float columnWidth;
	float rowHeight;
	/**
	 * Allocated only for non-equidistant grids, with one entry per column; it stays null
	 * otherwise.
	 */
	float[] columnWidths;
	float[] rowHeights;
	float topValue;
	float bottomValue;
	/**
	 * Decides throughout this class whether the single sizes or the per-index arrays are used.
	 */
	boolean hasEquidistantCells;
	boolean usingTopAndBottomValues;
	/**
	 * Null until the factory sets it from the metadata record.
	 */
	DataType dataType;

	public enum DataType {
		SINGLE_VALUE, VECTOR, UNKNOWN
	}

	/**
	 * The arguments take both x bounds before both y bounds, matching the order in which the
	 * factory reads them from the stream; the fields are declared in a different order.
	 */
	IDFHeader(final int numberOfColumns,
			final int numberOfRows, final float lowerLeftX,
			final float upperRightX, final float lowerLeftY,
			final float upperRightY, final float minimumDataValue,
			final float maximumDataValue, final float noDataValue) {
		this.numberOfColumns = numberOfColumns;
		this.numberOfRows = numberOfRows;
		this.lowerLeftX = lowerLeftX;
		this.upperRightX = upperRightX;
		this.lowerLeftY = lowerLeftY;
		this.upperRightY = upperRightY;
		this.minimumDataValue = minimumDataValue;
		this.maximumDataValue = maximumDataValue;
		this.noDataValue = noDataValue;
	}

	public DataType getDataType() {
		return dataType;
	}

	public boolean isUsingTopAndBottomValues() {
		return usingTopAndBottomValues;
	}

	public boolean hasEquidistantCells() {
		return hasEquidistantCells;
	}

	public float getNoDataValue() {
		return noDataValue;
	}

	public float getMaximumDataValue() {
		return maximumDataValue;
	}

	public float getMinimumDataValue() {
		return minimumDataValue;
	}

	public float getUpperRightY() {
		return upperRightY;
	}

	public float getUpperRightX() {
		return upperRightX;
	}

	public float getLowerLeftY() {
		return lowerLeftY;
	}

	public float getLowerLeftX() {
		return lowerLeftX;
	}

	public float getBottomValue() {
		return bottomValue;
	}

	public float getTopValue() {
		return topValue;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public int getNumberOfColumns() {
		return numberOfColumns;
	}

	/**
	 * With non-equidistant cells the index must lie in 0 to numberOfRows-1, or an
	 * ArrayIndexOutOfBoundsException is thrown; with equidistant cells every index returns the
	 * same height.
	 */
	public float getRowHeight(final int index) {
		return hasEquidistantCells() ? rowHeight : rowHeights[index];
	}

	public float getColumnWidth(final int index) {
		return hasEquidistantCells() ? columnWidth : columnWidths[index];
	}

	/**
	 * Plain int product; the factory's grid-size check keeps columns times rows times 4 within
	 * Integer.MAX_VALUE, so this cannot overflow for headers it builds. Example: 100 columns and
	 * 50 rows give 5000 cells.
	 */
	public int getNumberOfCells() {
		return numberOfColumns * numberOfRows;
	}

	private float calculateWidth() {
		if (hasEquidistantCells()) {
			return getNumberOfColumns() * getColumnWidth(0);
		} else {
			float width = 0;
			for (int i = 0; i < getNumberOfColumns(); i++) {
				width += getColumnWidth(i);
			}
			return width;
		}
	}

	private float calculateHeight() {
		if (hasEquidistantCells()) {
			return getNumberOfRows() * getRowHeight(0);
		} else {
			float height = 0;
			for (int i = 0; i < getNumberOfRows(); i++) {
				height += getRowHeight(i);
			}
			return height;
		}
	}

	/**
	 * Both branches anchor the grid at the center of the first cell. The regular geometry gets
	 * only the first column width and row height, while the rectangular one gets the full arrays
	 * converted to doubles.
	 */
	public Geometry getGeometry(final GeoDatum datum) {
		return hasEquidistantCells() ? RegularGridGeometry.create(
				datum, getFirstCellCenter(datum), getColumnWidth(0),
				getRowHeight(0), getNumberOfRows(),
				getNumberOfColumns(), null, getBottoms(), getTops(), null)
				: new RectangularGridGeometry(datum, getFirstCellCenter(datum),
						copyFloatsToDoubleArray(rowHeights),
						copyFloatsToDoubleArray(columnWidths), null, getBottoms(),
						getTops(), null);
	}

	/**
	 * Null when the header has no top and bottom values.
	 */
	private double[] getBottoms() {
		return usingTopAndBottomValues ? getSingleValueArrayForAllCells(bottomValue)
				: null;
	}

	/**
	 * Example: a 3 by 2 grid gives an array of 6 copies of the value.
	 */
	private double[] getSingleValueArrayForAllCells(final double value) {
		final double[] values = new double[getNumberOfCells()];
		Arrays.fill(values, value);
		return values;
	}

	private double[] getTops() {
		return usingTopAndBottomValues ? getSingleValueArrayForAllCells(topValue)
				: null;
	}

	/**
	 * The first cell is the top-left one: half a column right of the left edge and half a row
	 * below the top edge. Example: lowerLeftX 100, upperRightY 500, width 25 and height 10 give
	 * (112.5, 495.0, 0).
	 */
	public GeoPoint getFirstCellCenter(final GeoDatum datum) {
		return datum.createXYZ(lowerLeftX + getColumnWidth(0) / 2.0, upperRightY - getRowHeight(0) / 2.0, 0.0);
	}

	/**
	 * Returns a new DefaultTimeSeriesHeader on each call; nothing from the IDF header is put into
	 * it.
	 */
	public TimeSeriesHeader getTimeSeriesHeader() {
		return new DefaultTimeSeriesHeader();
	}

	private static double[] copyFloatsToDoubleArray(final float[] floats) {
		final double[] doubles = new double[floats.length];
		for (int i = 0; i < floats.length; i++) {
			doubles[i] = floats[i];
		}
		return doubles;
	}
}
