/*
 * Imports profile time series from a NetCDF file into a content handler. The parser first reads
 * the "nodenames" character variable into a map from each trimmed node name to its row index.
 * Then, for each wanted header, it finds the matching data variable and its time variable, sets
 * the forecast time and registers the header. For each accepted time step it reads one slice along
 * the time dimension. From that slice it picks a value for each profile label through the node
 * map, unpacks it with scale factor and offset, and hands the values and geometry to the handler
 * before applyCurrentFields.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.ProfileGeometry;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

public class NetcdfProfileTimeSeriesParser extends NetcdfTimeSeriesAbstractParser
{
	private static final Logger log = Logger.getLogger( NetcdfProfileTimeSeriesParser.class );

	private static final String NODENAMES = "nodenames";

	@Override
	void parse( TimeSeriesContentHandler timeSeriesContentHandler ) throws Exception
	{
		// Filled once before the header loop and then only read, so every header resolves its
		// labels against the same node numbering.
		Map< String, Integer > nodeNamesMap = new TreeMap< String, Integer >();
		readAndStoreNodeNamesMap( netcdfFile, nodeNamesMap );
		boolean anyTimeSeriesWanted = false;
		Iterator< TimeSeriesHeader > iter = wantedHeadersMap.values().iterator();
		while ( iter.hasNext() )
		{
			DefaultTimeSeriesHeader header = ( DefaultTimeSeriesHeader ) iter.next();
			String externalParameterId = header.getParameterId();
			Variable variable = NetcdfUtils.findVariableByExternalParameterId( netcdfFile, externalParameterId, variableIdentificationMethod );
			if ( variable == null || variable.isCoordinateVariable() )
				continue;
			Variable timeVariable = NetcdfUtils.getTimeVariableForVariable( variable, netcdfFile );
			if ( timeVariable == null )
				continue;
			long externalForecastTime = NetcdfUtils.getForecastReferenceTime( variable, netcdfFile );
			// Long.MIN_VALUE means no forecast reference time was found, and the header keeps
			// whatever forecast time it already had.
			if ( externalForecastTime != Long.MIN_VALUE )
				header.setForecastTime( externalForecastTime );
			timeSeriesContentHandler.setNewTimeSeriesHeader( header );
			if ( timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected() )
				continue;
			// Set only after the rejection check, so the closing info message appears when every
			// header was unmatched, lacked a time variable or was rejected for all times.
			anyTimeSeriesWanted = true;
			if ( log.isDebugEnabled() )
				log.debug( "Started import of " + variable.getName() );

			// Get times
			long[] convertedTimeArray = NetcdfUtils.readTimes( timeVariable );
			//Get timeDimension for later use
			int[] sizeArray = variable.getShape(); // The shape of the data.
			int timeDimIndex = variable.findDimensionIndex( timeVariable.getName() );
			if ( timeDimIndex < 0 )
				continue;
			// The time extent must be read here, because each call to
			// readVariableDataForSingleTimeStep overwrites this entry of sizeArray with 1.
			int timeSteps = sizeArray[ timeDimIndex ];

			Geometry geometry = header.getGeometry();

			if ( geometry != null && geometry instanceof ProfileGeometry )
			{

				float missingValue = NetcdfUtils.getMissingValueFloat( variable );
				float scaleFactor = NetcdfUtils.getScaleFactor( variable );
				float offSet = NetcdfUtils.getOffSet( variable );
				for ( int timeindex = 0; timeindex < timeSteps; timeindex++ )
				{
					if ( log.isDebugEnabled() )
						log.debug( "Start import for timeindex:" + timeindex );
					// The converted times are indexed by the same position as the time dimension,
					// so they need at least timeSteps entries.
					timeSeriesContentHandler.setTime( convertedTimeArray[timeindex] );
					if ( timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected() )
						continue;
					float[] netcdfData = readVariableDataForSingleTimeStep( variable, sizeArray, timeindex, timeDimIndex );
					if ( netcdfData == null )
						continue;
					float[] values = getValuesfromProfileGeometry(  ( ProfileGeometry ) geometry, netcdfData, nodeNamesMap, missingValue, scaleFactor, offSet );
					timeSeriesContentHandler.setGeometry( geometry );
					timeSeriesContentHandler.setCoverageValues( values );
					timeSeriesContentHandler.applyCurrentFields();
				}

				if ( log.isDebugEnabled() )
					log.debug( "Import " + variable.getName() + " finished" );
			}

		}

		if ( !anyTimeSeriesWanted )
			log.info( "No wanted variables found" );
	}

	/**
	 * Reads one time slice: the origin's time entry is set to timeIndex and the shape's time
	 * extent to 1. For example, shape [24, 50] with time dimension 0 and timeIndex 3 gives origin
	 * [3, 0] and shape [1, 50], which is 50 floats.
	 */
	private static float[] readVariableDataForSingleTimeStep( Variable variable, int[] sizeArray, int timeIndex, int timeDimIndex ) throws IOException
	{
		int[] origin = NetcdfUtils.createOrigin( variable );
		if ( timeDimIndex < 0 )
			return null;
		origin[timeDimIndex] = timeIndex;
		sizeArray[timeDimIndex] = 1;
		Array array;
		try
		{
			array = variable.read( origin, sizeArray );
		}
		catch ( InvalidRangeException e )
		{
			// InvalidRangeException is turned into an IOException, so callers only have to handle
			// IOException.
			throw new IOException( "Error while reading data for variable:" + variable.getName() + " from netcdf file" );
		}
		if ( array == null || array.getSize() == 0 )
			return null;
		// The slice is flattened in row-major order, so with only the node dimension left,
		// position n holds node n.
		return ( float[] ) array.get1DJavaArray( Float.class );
	}

	private static float[] getValuesfromProfileGeometry( ProfileGeometry geometry, float[] netcdfData, Map< String, Integer > nodeNamesMap, float missingValue, float scaleFactor, float offSet )
	{
		float[] returnVals = null;

		if ( geometry != null )
		{

			returnVals = new float[geometry.size()];
			// Labels that are missing from the node map are skipped and keep the array's default
			// of 0.
			for ( int i = 0; i < geometry.size(); i++ )
			{
				Integer nodeNr = nodeNamesMap.get( geometry.getLabel( i ) );
				if ( nodeNr == null || nodeNr < 0 )
					continue;

				float value = netcdfData[nodeNr];
				// The missing-value test runs on the raw packed value. For example, raw 120 with
				// scale 0.01 and offset 2 gives 3.2, while a raw missing value becomes NaN.
				if ( value != missingValue )
					returnVals[i] = ( value * scaleFactor ) + offSet;
				else
					returnVals[i] = Float.NaN;
			}
		}

		return returnVals;
	}

	/**
	 * nodenames is a two-dimensional char variable of nodes by name length, read as one flat
	 * array, so row i starts at i * nchar.
	 */
	private static void readAndStoreNodeNamesMap( NetcdfFile netcdfFile, Map< String, Integer > nodeNamesMap ) throws IOException
	{
		char[] nodeNamesCh = null;
		try
		{
			nodeNamesCh = ( char[] ) NetcdfUtils.readVariable1DArray( netcdfFile, NODENAMES );
		}
		catch ( IOException | InvalidRangeException e )
		{
			throw new IOException( "Error while reading data for variable " + NODENAMES + " from netcdf file: " + ExceptionUtils.getMessage( e ) );
		}

		Variable nodeNamesVar = netcdfFile.findVariable( NODENAMES );
		int nonodes = nodeNamesVar.getDimension( 0 ).getLength();
		int nchar = nodeNamesVar.getDimension( 1 ).getLength();
		Integer nodeNr = 0;
		for ( int i = 0; i < nonodes; i++ )
		{
			StringBuilder sb = new StringBuilder( nchar );

			for ( int j = 0; j < nchar; j++ )
				sb.append( nodeNamesCh[j + i * nchar] );
			// Trimming strips the padding characters. If a trimmed name appears twice, the later
			// row's index replaces the earlier one.
			nodeNamesMap.put( sb.toString().trim(), nodeNr++ );
		}

	}

}
