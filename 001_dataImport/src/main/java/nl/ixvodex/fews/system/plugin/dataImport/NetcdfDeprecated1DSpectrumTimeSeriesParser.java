/*
 * Imports one-dimensional spectra from a netcdf file into a TimeSeriesContentHandler, one series
 * per data variable and location. parse first reads the location names. For each variable with a
 * time variable, time dimension, frequency variable and location dimension, it sets the
 * frequencies as the domain axis and loops over the locations. For each location it reads a slice
 * of size 1 along the location dimension. When times ascend it reads chunks of time steps,
 * otherwise one step at a time, and importSpectrumDataForSingleLocation converts and applies each
 * step's spectrum. The origin and size arrays are shared and overwritten per location and per
 * chunk.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;

import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.Range;
import ucar.nc2.Variable;

/**
 * Parser for netcdf files with one dimensional spectra.
 * The location identification variable for this parser should contain 'location_name' values.
 * The location dimension should be named 'location'.
 */
@Deprecated
public class NetcdfDeprecated1DSpectrumTimeSeriesParser extends NetcdfTimeSeriesAbstractParser {
	private static final Logger log = Logger.getLogger(NetcdfDeprecated1DSpectrumTimeSeriesParser.class);
	/**
	 * This is the target size of one read; divided by the size of one spectrum it sets how many
	 * time steps a chunk holds.
	 */
	private static final long CHUNK_SIZE_BYTES = 1024 * 1024L; // 1 Mb chunks
	private static final String LOCATION_DIMENSION_NAME = "location";
	private static final String LOCATION_NAME_VARIABLE_NAME = "location_name";

	void parse(TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		// An empty wanted period ends the import before any variable is read.
		if (wantedPeriod == Period.NEVER) {
			log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
			return;
		}
		final Variable locationNameVariable = netcdfFile.findVariable(LOCATION_NAME_VARIABLE_NAME);
		if (locationNameVariable == null) {
			log.warn("Cannot import data because variable " + LOCATION_NAME_VARIABLE_NAME + " not found in netcdf file " + netcdfFile.getLocation());
			return;
		}
		// A name's position in this array is its index along the location dimension.
		final String[] externalLocationIds = NetcdfUtils.read2DCharVariable(locationNameVariable);
		boolean anyTimeSeriesWanted = false;
		// One header object is reused for every variable and location, and its fields are
		// overwritten before each setNewTimeSeriesHeader.
		final DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		for (Variable variable : netcdfFile.getVariables()) {
			if (variable.isCoordinateVariable())
				continue;
			Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
			if (timeVariable == null)
				continue;
			int timeDimensionIndex = variable.findDimensionIndex(timeVariable.getName());
			if (timeDimensionIndex < 0)
				continue;
			Variable frequencyVariable = NetcdfUtils.getFrequencyVariableForVariable(variable, netcdfFile);
			if (frequencyVariable == null)
				continue;
			int locationDimensionIndex = variable.findDimensionIndex(LOCATION_DIMENSION_NAME);
			if (locationDimensionIndex < 0)
				continue;
			// Set only when a variable passes every check, so the final log line reports a file
			// with no importable variable.
			anyTimeSeriesWanted = true;
			if (log.isDebugEnabled())
				log.debug("Started import of " + variable.getName());
			int[] origin = NetcdfUtils.createOrigin(variable);
			// Starts as the full shape; the location and time entries are narrowed in the loops
			// below while the frequency dimension is read whole.
			int[] sizeArray = variable.getShape();
			long externalForecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);
			long[] netcdfTimes = NetcdfUtils.readTimes(timeVariable);
			// Ascending times allow one contiguous index range for the wanted period; otherwise
			// every time step is tried.
			final boolean timesAscending = LongArrayUtils.isAscending(netcdfTimes);
			float[] frequencyValues = (float[]) frequencyVariable.read().get1DJavaArray(Float.class);
			timeSeriesContentHandler.setDomainAxesValues(new float[][]{frequencyValues});

			header.setParameterId(NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod));
			header.setUnit(variable.getUnitsString());
			header.setStandardName(NetcdfUtils.getStandardName(variable));
			header.setDomainParameterIds(new String[]{NetcdfUtils.getExternalParameterId(frequencyVariable, variableIdentificationMethod)});
			header.setForecastTime(externalForecastTime);
			// Loop over locations
			for (int locationIndex = 0; locationIndex < externalLocationIds.length; locationIndex++) {
				String externalLocationId = externalLocationIds[locationIndex];
				header.setLocationId(externalLocationId);
				timeSeriesContentHandler.setNewTimeSeriesHeader(header);
				if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected())
					continue;
				if (log.isDebugEnabled())
					log.debug("Start import for location with external id '" + externalLocationId + '\'');
				// Selects one location; the same arrays carry over to the next location, where
				// these entries are set again.
				origin[locationDimensionIndex] = locationIndex;
				sizeArray[locationDimensionIndex] = 1;
				if (timesAscending) {
					importDataLoopOverTimeRanges(timeSeriesContentHandler, variable, timeDimensionIndex, origin, sizeArray, frequencyValues, netcdfTimes, wantedPeriod);
				} else {
					importDataLoopOverTimeSteps(timeSeriesContentHandler, variable, timeDimensionIndex, origin, sizeArray, netcdfTimes);
				}
			}
			if (log.isDebugEnabled())
				log.debug("Import " + variable.getName() + " finished");
		}
		if (!anyTimeSeriesWanted) {
			log.info("No wanted variables found");
		}
	}

	/**
	 * Reads the wanted index range in chunks and imports each chunk; returns without reading when
	 * no time falls in the wanted period.
	 */
	private static void importDataLoopOverTimeRanges(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable,
													 int timeDimensionIndex, int[] origin, int[] sizeArray,
													 float[] frequencyValues, long[] netcdfTimes, Period wantedPeriod) throws Exception {
		Range wantedTimeRange = NetcdfUtils.determineWantedTimeIndexRange(netcdfTimes, wantedPeriod);
		if (wantedTimeRange == null) {
			if (log.isDebugEnabled())
				log.debug("No wanted times found for variable " + variable.getName());
			return;
		}
		long spectrumSizeBytes = frequencyValues.length * 8;
		// E.g. 64 frequencies give 512 bytes per spectrum and 1048576 / 512 = 2048 steps per
		// chunk, so the range 0..4999 is read as [0:2047], [2048:4095] and [4096:4999]; a spectrum
		// over 1 Mb still gets one step per chunk.
		final int numberOfTimeStepsPerChunk = (int) Math.max(1L, CHUNK_SIZE_BYTES / spectrumSizeBytes);
		int startTimeIndex = wantedTimeRange.first();
		int lastTimeIndex = wantedTimeRange.last();
		while (startTimeIndex <= lastTimeIndex) {
			int endTimeIndex = Math.min(startTimeIndex + numberOfTimeStepsPerChunk - 1, lastTimeIndex);
			int length = endTimeIndex - startTimeIndex + 1;
			if (log.isDebugEnabled())
				log.debug("Start import for time index range [" + startTimeIndex + ':' + endTimeIndex + ']');
			origin[timeDimensionIndex] = startTimeIndex;
			sizeArray[timeDimensionIndex] = length;
			// Takes the times of this chunk so that importTimes[i] matches the i-th step read.
			long[] importTimes = LongArrayUtils.copyOfRange(netcdfTimes, startTimeIndex, length);
			importSpectrumDataForSingleLocation(variable, origin, sizeArray, timeDimensionIndex, importTimes, timeSeriesContentHandler);
			startTimeIndex += numberOfTimeStepsPerChunk;
		}
	}

	/**
	 * Imports each time step separately and checks the handler's time filter before reading, so a
	 * rejected step costs no read.
	 */
	private static void importDataLoopOverTimeSteps(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable,
													int timeDimensionIndex, int[] origin, int[] sizeArray,
													long[] netcdfTimes) throws IOException {
		for (int timeIndex = 0; timeIndex < netcdfTimes.length; timeIndex++) {
			if (log.isDebugEnabled())
				log.debug("Start import for time index: " + timeIndex);
			timeSeriesContentHandler.setTime(netcdfTimes[timeIndex]);
			if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
				continue;
			origin[timeDimensionIndex] = timeIndex;
			sizeArray[timeDimensionIndex] = 1;
			importSpectrumDataForSingleLocation(variable, origin, sizeArray, timeDimensionIndex, new long[]{netcdfTimes[timeIndex]},
					timeSeriesContentHandler);
		}
	}

	/**
	 * Reads the block selected by origin and sizeArray and applies one spectrum per time step;
	 * importTimes must hold one entry per step along the time dimension.
	 */
	private static void importSpectrumDataForSingleLocation(Variable variable, int[] origin, int[] sizeArray,
															int timeDimensionIndex, long[] importTimes,
															TimeSeriesContentHandler timeSeriesContentHandler) throws IOException {
		final int timeStepCount = sizeArray[timeDimensionIndex];
		if (importTimes == null || importTimes.length != timeStepCount)
			throw new IllegalArgumentException("times array length must equal the number of times to read from the netcdf file.");
		final Array array3D = NetcdfUtils.readData(variable, origin, sizeArray);
		if (array3D == null)
			return;
		final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
		final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
		final float offSet = NetcdfUtils.getOffSet(variable);
		for (int timeIndex = 0; timeIndex < timeStepCount; timeIndex++) {
			// Slicing at the time dimension removes it and leaves the location entry of size 1 and
			// the frequency values, which are flattened into one spectrum.
			final Array array2D = array3D.slice(timeDimensionIndex, timeIndex);
			final float[] array1D = (float[]) array2D.get1DJavaArray(Float.class);
			// Replaces the netcdf missing value and applies the scale factor and offset to array1D
			// before the values are passed on.
			NetcdfUtils.convertFloatValuesFromNetcdf(array1D, missingValue, scaleFactor, offSet);
			timeSeriesContentHandler.setTime(importTimes[timeIndex]);
			timeSeriesContentHandler.setValues(array1D);
			timeSeriesContentHandler.applyCurrentFields();
		}
	}
}
