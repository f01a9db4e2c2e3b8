package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import ucar.grid.GridRecord;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Variable;
import ucar.nc2.iosp.grib.GribGridServiceProvider;
import ucar.nc2.iosp.grid.GridVariable;

/**
 * GRIB reader (IOSP) for grids whose values are taken as an unstructured list of points: the values of a GRIB record
 * are laid over the last two (y, x) dimensions of a grid variable in the order of the record, the n-th value at
 * y * columns + x, as many as the record holds (NaN beyond), without reshaping by scanning mode or grid kind. The
 * leading dimensions of a grid variable are, in this order, the ensemble dimension (when there is one), the time
 * dimension and the z dimension (when there is one); which of them the variable has is told by the caller before
 * reading.
 */
public class GribUnstructuredGridServiceProvider extends GribGridServiceProvider {
	private boolean ensDimension = false;
	private boolean zDimension = false;

	public GribUnstructuredGridServiceProvider() {
		super();
	}

	public void setEnsDimension(boolean ensDimension) {
		this.ensDimension = ensDimension;
	}

	public void setZDimension(boolean zDimension) {
		this.zDimension = zDimension;
	}

	@Override
	public Array readData(Variable variable, Section section) throws IOException, InvalidRangeException {
		if (!(variable.getSPobject() instanceof GridVariable)) return super.readData(variable, section);
		final GridVariable gridVariable = (GridVariable) variable.getSPobject();
		final int rank = section.getRank();
		int rangeIndex = 0;
		final Range ensembleRange = ensDimension ? section.getRange(rangeIndex++) : new Range(0, 0);
		final Range timeRange = rank > rangeIndex + (zDimension ? 1 : 0) + 2 ? section.getRange(rangeIndex++) : new Range(0, 0);
		final Range levelRange = zDimension ? section.getRange(rangeIndex) : new Range(0, 0);
		final Range yRange = section.getRange(rank - 2);
		final Range xRange = section.getRange(rank - 1);
		final int columnCount = variable.getShape()[rank - 1];
		final Array res = Array.factory(DataType.FLOAT, section.getShape());
		final IndexIterator iterator = res.getIndexIterator();
		for (int e = ensembleRange.first(); e <= ensembleRange.last(); e += ensembleRange.stride()) {
			for (int t = timeRange.first(); t <= timeRange.last(); t += timeRange.stride()) {
				for (int z = levelRange.first(); z <= levelRange.last(); z += levelRange.stride()) {
					final GridRecord record = gridVariable.findRecord(e, t, z);
					final float[] values = record == null ? new float[0] : _readData(record);
					for (int y = yRange.first(); y <= yRange.last(); y += yRange.stride()) {
						for (int x = xRange.first(); x <= xRange.last(); x += xRange.stride()) {
							final int n = y * columnCount + x;
							iterator.setFloatNext(n < values.length ? values[n] : Float.NaN);
						}
					}
				}
			}
		}
		return res;
	}
}
