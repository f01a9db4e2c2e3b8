/*
 * Reads a NetCDF file and hands each non-coordinate variable that has a time axis to a time-series
 * content handler as one series, with one value per time step. parse opens the file and a dataset
 * view of it, runs parseData and closes both in a finally block. parseData derives a fallback
 * reference time, converts each variable's time axis to milliseconds, sets a header, then reads
 * the values and unpacks them with missing value, scale factor and offset. The handler and the
 * open dataset are kept in fields for one parse call, and setTimeZero only takes effect if it is
 * called before parse.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import nl.ixvodex.util.DateUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.TimeZeroConsumer;
import nl.ixvodex.util.io.FileParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.constants.AxisType;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

public class NetcdfHydralabTimeSeriesParser implements FileParser<TimeSeriesContentHandler>, TimeZeroConsumer
{
	private static final Logger log = Logger.getLogger(NetcdfHydralabTimeSeriesParser.class);

	/**
	 * Defaults to the current time rounded to whole seconds until setTimeZero replaces it.
	 */
	private long timeZero = DateUtils.roundTimeToWholeSeconds(System.currentTimeMillis());
	/**
	 * Base for times whose value is NaN or whose unit has no origin; recomputed from timeZero at
	 * the start of every parseData run.
	 */
	private long currentReferenceTime = System.currentTimeMillis();
	private TimeSeriesContentHandler contentHandler = null;
	protected NetcdfFile datafile = null;
	private NetcdfDataset dataSet = null;

    @Override
    public void setTimeZero(final long timeZero)
	{
		this.timeZero = timeZero;
	}

	@Override
	public void parse(final File file, final TimeSeriesContentHandler contentHandler) throws Exception
	{
		if(file == null)
		{
			throw new IllegalArgumentException("file == null");
		}
		if(contentHandler == null)
		{
			throw new IllegalArgumentException("contentHandler == null");
		}

		this.contentHandler = contentHandler;
		datafile = NetcdfFile.open(file.getAbsolutePath());
		dataSet = new NetcdfDataset(datafile);
		try
		{
			parseData();
		}
		finally
		{
			dataSet.close();
			datafile.close();
		}
	}

	private void parseData() throws Exception 
	{
		// Derives the reference time from time zero, the default zone's offset at that instant
		// (including daylight saving) and a step of 3600 * 1000 = 3,600,000 ms, one hour.
		currentReferenceTime = DateUtils.floorTime(timeZero, contentHandler.getDefaultTimeZone().getOffset(timeZero), 3600 * 1000);

		@SuppressWarnings("unchecked")
        final List<Variable> list = dataSet.getVariables();
		for(int i = 0; i < list.size(); i++)
		{
			final Variable variable = list.get(i);
			if(!variable.isCoordinateVariable())
			{
				Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, dataSet);
				if(timeVariable == null)
				{
					// Falls back to the variable's dimension with a Time axis when no time
					// variable is linked to it; variables with neither are skipped.
					timeVariable = NetcdfUtils.getDimensionVariable(dataSet, variable, AxisType.Time, NetcdfUtils.findTimeDimensionIndex(variable));
				}
				if (timeVariable != null)
				{
					// Uses the raw zone offset without daylight saving, unlike the reference time
					// above; a raw offset of one hour makes every converted time 3,600,000 ms
					// earlier.
					final long timeZoneOffset = contentHandler.getDefaultTimeZone().getRawOffset();
					final long[] convertedTimeArray = readTimes(timeVariable, timeZoneOffset);
					final int[] sizeArray = variable.getShape();
					// Negative when the time variable's name is not one of this variable's
					// dimensions; such variables are skipped before any header is sent.
					final int timeDimIndex = variable.findDimensionIndex(timeVariable.getName());
					if (timeDimIndex >= 0)
					{
						final int timeSteps = sizeArray[timeDimIndex];
						if(log.isDebugEnabled())
						{
							log.debug("Started import of " + variable.getName());
						}

						final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
						header.setLocationId(variable.getName());
						header.setParameterId(NetcdfUtils.getExternalParameterId(variable, 2));
						header.setUnit(variable.getUnitsString());
						header.setStandardName(NetcdfUtils.getStandardName(variable));

						final long externalForecastTime = NetcdfUtils.getForecastReferenceTime(variable, dataSet);
						if(externalForecastTime != Long.MIN_VALUE)
						{
							header.setForecastTime(externalForecastTime);
						}

						// The header is sent before the data length check below, so a variable
						// that fails that check still gets a header but no values.
						contentHandler.setNewTimeSeriesHeader(header);

						final float[] netcdfData = readVariableData(variable, sizeArray);
						// The flattened data must have exactly one value per time step, so shape
						// [24,1,1] yields 24 values while [24,3] yields 72 and is skipped.
						if (netcdfData != null && netcdfData.length == timeSteps)
						{
							final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
							final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
							final float offSet = NetcdfUtils.getOffSet(variable);
														
							for (int timeindex = 0; timeindex < timeSteps; timeindex++)
							{
								if (log.isDebugEnabled())
								{
									log.debug("Start import for timeindex:" + timeindex);
								}

								contentHandler.setTime(convertedTimeArray[timeindex]);
								
								// Rejection is checked per time step after the time is set, so
								// only rejected steps are dropped.
								if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
								{
									continue;
								}
								
								float value = netcdfData[timeindex];
								// Missing values are matched by exact float equality and become
								// NaN; a NaN missing value never matches, because NaN != NaN.
								if(value != missingValue)
								{
									// Unpacks the stored value, e.g. 100 with scale 0.01 and
									// offset 5 becomes 100 * 0.01 + 5 = 6.0.
									value = value*scaleFactor + offSet;
								}
								else
								{
									value = Float.NaN;
								}
								contentHandler.setValue(value);
								contentHandler.applyCurrentFields();
							}
							
							if(log.isDebugEnabled())
							{
								log.debug("Import " + variable.getName() + " finished");
							}							
						}
					}
				}
			}
		}		
	}

	/**
	 * Returns an empty array when the time variable is null or not a coordinate variable;
	 * otherwise returns one millisecond time per stored value, shifted by the given offset.
	 */
	protected long[] readTimes(final Variable timeVariable, final long timeZoneOffset)
		throws Exception
	{
		long[] convertedTimes = new long[0];
        if( timeVariable != null && timeVariable.isCoordinateVariable())
		{
			final Array timeArray   = timeVariable.read();
			final double[] times    = (double[]) timeArray.get1DJavaArray(Double.class);
			convertedTimes = new long[times.length];

			DateUnit dateUnit = NetcdfUtils.readTimeUnit(timeVariable);
			if (dateUnit == null)
			{
				throw new IOException("Invalid date time unit string has been coded in the file: '" + timeVariable.getUnitsString() + "'.  Unit string should be for example: 'seconds since 2012-01-30 00:00:00'");
			}
			for (int n=0; n < times.length; n++)
			{
				final Date date = makeDate(dateUnit, times[n]);
				if (date != null)
				{
					convertedTimes[n] = date.getTime() - timeZoneOffset;
				}
				else
				{
					convertedTimes[n] = 0;
				}
			}
		}
		return convertedTimes;
	}
		
	/**
	 * NaN values map to the reference time; otherwise the value is converted to seconds through
	 * the unit and added to the unit's origin, or to the reference time if it has no origin. For
	 * example, 2 with unit hours gives 7200 s, so the result is the origin plus 7,200,000 ms.
	 */
	private Date makeDate(final DateUnit dateUnit, final double val)
	{
		if (Double.isNaN(val))
		{
			return new Date(currentReferenceTime);
		}
		final double secs = dateUnit.getTimeUnit().getValueInSeconds(val);
		if (dateUnit.getDateOrigin() == null)
		{
			return new Date(currentReferenceTime + (long) (1000. * secs));
		}
		return new Date(dateUnit.getDateOrigin().getTime() + (long) (1000. * secs));
	}

	/**
	 * Reads the block from the origin given by NetcdfUtils.createOrigin with the full shape, and
	 * returns it as a flattened float array, or null when nothing was read.
	 */
	protected static float[] readVariableData(final Variable variable, final int[] sizeArray)
        throws IOException
	{
		final int[] origin = NetcdfUtils.createOrigin(variable);
		final Array array;

		try
		{
			array = variable.read(origin, sizeArray);
		}
		catch (InvalidRangeException e)
        {
            // The range error is rethrown as an IOException without keeping the original exception
            // as its cause.
            throw new IOException("Error while reading data for variable:" + variable.getName() + " from netcdf file");
        }
		if (array == null || array.getSize() == 0)
		{
			return null;
		}
		else
		{
			return (float[]) array.get1DJavaArray(Float.class);
		}
	}
}
