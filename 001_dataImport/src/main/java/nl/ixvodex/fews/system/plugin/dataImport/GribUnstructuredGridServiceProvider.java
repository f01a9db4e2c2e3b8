package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import ucar.grid.GridRecord;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Variable;
import ucar.nc2.iosp.grib.GribGridServiceProvider;
import ucar.nc2.iosp.grid.GridVariable;

/**
 * GRIB reader (IOSP) for grids whose values are taken as an unstructured list of points: a read of a grid variable
 * gives the values of one GRIB record in the order of the record, as many as it holds, not reshaped to rows and
 * columns. The leading dimensions of a grid variable are, in this order, the ensemble dimension (when there is
 * one), the time dimension and the z dimension (when there is one); which of them the variable has is told by the
 * caller before reading.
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
		int rangeIndex = 0;
		final int ensembleIndex = ensDimension ? section.getRange(rangeIndex++).first() : 0;
		final int timeIndex = section.getRank() > rangeIndex + (zDimension ? 1 : 0) + 2 ? section.getRange(rangeIndex++).first() : 0;
		final int levelIndex = zDimension ? section.getRange(rangeIndex).first() : 0;
		final GridRecord record = gridVariable.findRecord(ensembleIndex, timeIndex, levelIndex);
		if (record == null) {
			Array missing = Array.factory(DataType.FLOAT, section.getShape());
			for (int i = 0; i < missing.getSize(); i++) missing.setFloat(i, Float.NaN);
			return missing;
		}
		final float[] values = _readData(record);
		return Array.factory(DataType.FLOAT, new int[]{values.length}, values);
	}
}
