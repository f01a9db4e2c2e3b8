/*
 * Imports gridded time series from a NetCDF file into a TimeSeriesContentHandler, one data
 * variable at a time. For each variable, parse skips coordinate and ancillary variables, lets the
 * handler accept or reject a header per z layer (or one header without z), and picks a geometry,
 * preferring a configured one. It then works out which dimensions hold y and x and either reverses
 * axes or builds a cell lookup. Finally it reads the values in time chunks or single time steps
 * and pushes one float array per time step. Per-variable state lives in instance fields that are
 * set in that order and overwritten for each variable.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.GridCornerType;
import nl.ixvodex.util.GridStartPointConsumer;
import nl.ixvodex.util.IntArrayList;
import nl.ixvodex.util.LongArrayUtils;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.NetcdfUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.coverage.GeometryType;
import nl.ixvodex.util.coverage.GeometryUtils;
import nl.ixvodex.util.coverage.PointGeometry;
import nl.ixvodex.util.coverage.RegularGridGeometry;
import nl.ixvodex.util.geodatum.GeoDatum;
import nl.ixvodex.util.geodatum.GeoPoint;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

/**
 * Grid orientation is normally detected from the file, but a start corner given through
 * setGridStartPoint takes precedence in determineGridOrientation.
 */
public class NetcdfGridTimeSeriesParser extends NetcdfTimeSeriesAbstractParser implements GridStartPointConsumer {
	private static final Logger log = Logger.getLogger(NetcdfGridTimeSeriesParser.class);
	/**
	 * Read budget per chunk. Cells are counted at 8 bytes, so a 100x100 grid gives 1048576 / 80000
	 * = 13 time steps per read. A 1000x1000 grid (8 MB) still gets 1 step per read.
	 */
	private static final long CHUNK_SIZE_BYTES = 1024 * 1024;      // 1 MB

	/**
	 * Set by determineRowAndColumnCountOK for the current variable. columnCount is 1 when the
	 * variable has no x dimension. Both also size cellIndexLookupTable and the flat-index
	 * arithmetic.
	 */
	private int rowCount = 0;
	private int columnCount = 0;
	/**
	 * True only when the y coordinate grid is not rectangular, coordinates exist and the geometry
	 * is not quadrilateral. It switches writing to the remapping path that uses referenceIndexes
	 * or cellIndexLookupTable.
	 */
	private boolean useIndexMap = false;
	/**
	 * Set by determineGridOrientation, and forced false on the index-map path. They mirror the
	 * wanted ranges in parse and flip the read array in importGridData.
	 */
	private boolean revertYaxis = false;
	private boolean revertXaxis = false;

	/**
	 * A value of -1 marks a NetCDF cell whose x or y coordinate is NaN or missing. Such cells
	 * never receive a value.
	 */
	private int[][] cellIndexLookupTable = null;          // ncRow,ncColumn -> grid cellIndex
	/**
	 * Chosen by determineCoordinateVariables. The x name can be "" when the fallback finds only
	 * two dimensions.
	 */
	private String yVariableName = null;
	private String xVariableName = null;
	/**
	 * Last matched geometry index and the step between the last two matches.
	 * createIndexMapForColumnAndRow uses them to guess the next match before doing a full search.
	 * Both are reset at the start of createIndexMap.
	 */
	private int cachedIndex = 0;
	private int cachedDifference = 0;
	/**
	 * Reused across time steps and reallocated only when the cell count changes. The handler
	 * therefore receives the same array object on each call.
	 */
	private float[] gridCellValuesBuffer = FloatArrayUtils.EMPTY_ARRAY;
	/**
	 * Positions of the y and x dimensions in the variable's shape. xPos is -1 when there is no x
	 * dimension, which is why later checks test xPos > 0.
	 */
	private int yPos = 0;
	private int xPos = 0;
	/**
	 * Maps each geometry cell to a flat NetCDF index parsed from the geometry labels. It is null
	 * when the geometry has no labels.
	 */
	int[] referenceIndexes = null;

	/**
	 * Stays null unless setGridStartPoint is called; when set, orientation is not read from the
	 * axis values.
	 */
	private GridCornerType overrulingGridStartPoint = null;

	@Override
	public void setGridStartPoint(GridCornerType gridCornerType) {
		// Null is rejected, so once a start point is set it cannot be cleared through this method.
		if (gridCornerType == null) {
			throw new IllegalArgumentException("gridCornerType == null");
		}
		this.overrulingGridStartPoint = gridCornerType;
	}

	@Override
	protected void parse(TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		// An empty wanted period means no variable is examined at all.
		if (wantedPeriod == Period.NEVER) {
			log.info("Wanted period is never. Nothing to import. Please adjust wanted period.");
			return;
		}
		// One header object serves every variable and layer. Each field it carries is overwritten
		// before every setNewTimeSeriesHeader call.
		DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
		boolean anyTimeSeriesWanted = false;
		for (Variable variable : netcdfFile.getReferencedFile().getVariables()) {
			// Keeps netcdf-java from holding the variable's data in memory, since the data is read
			// in slices.
			variable.setCaching(false);

			//skip all netcdf coordinate and ancillary variables as they don't contain grid values
			if (variable.isCoordinateVariable() || NetcdfUtils.isAncillaryVariable(netcdfFile, variable)) {
				continue;
			}

			//get the unique time variable for this variable
			Variable timeVariable = NetcdfUtils.getTimeVariableForVariable(variable, netcdfFile);
			//skip this variable if we have no time variable or if there is no wanted time dimension, allow also a 2-D grid
			if (timeVariable == null || variable.getDimensions() == null || variable.getDimensions().size() <= 1) {
				continue;
			}

			final long externalForecastTime = NetcdfUtils.getForecastReferenceTime(variable, netcdfFile);

			final Variable zVariable = NetcdfUtils.getZVariableForVariable(variable, netcdfFile);
			// -1 when no z variable exists or it is not one of this variable's dimensions.
			// Everything z-related below is keyed on this.
			final int zDimensionIndex = zVariable != null ? variable.findDimensionIndex(zVariable.getName()) : -1;
			final boolean dataDependsOnZ = zDimensionIndex >= 0;
			final double[] netcdfZCoordinates;
			if (dataDependsOnZ) {
				netcdfZCoordinates = NetcdfUtils.readZCoordinates(zVariable);
				// A variable whose z coordinates cannot be read is skipped entirely rather than
				// imported without layers.
				if (netcdfZCoordinates == null) {
					if (log.isDebugEnabled()) {
						log.debug("Cannot read z coordinates in netcdf file " + netcdfFile.getLocation() + " for variable " + variable.getName() + ", this variable will be ignored.");
					}
					continue;
				}
			} else {
				netcdfZCoordinates = null;
			}

			final IntArrayList wantedZIndices = new IntArrayList();
			final Geometry configuredGeometry;
			if (timeSeriesHeaderFactory != null) {
				// The factory path creates a single header at index (0,0). -1 in wantedZIndices
				// means no z slicing is done, because importGridData only narrows z when both the
				// z dimension and the wanted index are not -1.
				assert !dataDependsOnZ;
				if (!timeSeriesHeaderFactory.setNewTimeSeriesHeaderInContentHandler(timeSeriesContentHandler, variable, 0, 0, externalForecastTime, null, null, new HashSet<>()) || timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
					continue;
				}
				wantedZIndices.add(-1);
				configuredGeometry = timeSeriesContentHandler.getOverrulingGeometry();
			} else {
				final String externalParameterId = NetcdfUtils.getExternalParameterId(variable, variableIdentificationMethod);
				header.setParameterId(externalParameterId);
				header.setUnit(variable.getUnitsString());
				header.setStandardName(NetcdfUtils.getStandardName(variable));
				header.setForecastTime(externalForecastTime);
				if (dataDependsOnZ) {
					final ArrayList<Geometry> configuredGeometries = new ArrayList<Geometry>();
					// One header per z layer, with a point geometry that has NaN x and y and only
					// the layer's z. The handler accepts or rejects each layer, and the overruling
					// geometry is collected for each accepted one.
					for (int z = 0; z < netcdfZCoordinates.length; z++) {
						final double netcdfZ = netcdfZCoordinates[z];
						header.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, netcdfZ)));
						timeSeriesContentHandler.setNewTimeSeriesHeader(header);
						if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
							wantedZIndices.add(z);
							configuredGeometries.add(timeSeriesContentHandler.getOverrulingGeometry());
						}
					}
					if (wantedZIndices.isEmpty()) {
						continue;
					}
					assert wantedZIndices.size() == configuredGeometries.size();
					// All accepted layers must share one geometry, because ranges, orientation and
					// the index map are computed once per variable.
					if (!validateGeometries(configuredGeometries)) {
						log.error("Config error: All wanted z layers for variable " + variable.getName() + " must have the same geometry definition in grids.xml config file. This variable will be ignored.");
						continue;
					}
					configuredGeometry = configuredGeometries.get(0);
				} else {
					// no z coordinates
					header.setGeometry(null);
					timeSeriesContentHandler.setNewTimeSeriesHeader(header);
					if (timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
						continue;
					}
					wantedZIndices.add(-1);
					configuredGeometry = timeSeriesContentHandler.getOverrulingGeometry();
				}
			}
			// Marked as soon as a header is accepted, even if a later step still skips this
			// variable.
			anyTimeSeriesWanted = true;
			if (log.isDebugEnabled()) {
				log.debug("Started import of " + variable.getName());
			}

			int timeDimensionIndex = variable.findDimensionIndex(timeVariable.getName());
			if (timeDimensionIndex < 0) {
				continue;
			}

			// Must run before findVariable below, which looks up the names this call stores.
			// determineRowAndColumnCountOK then sets yPos, xPos, rowCount and columnCount, which
			// every later step reads.
			determineCoordinateVariables(netcdfFile, variable, timeDimensionIndex);

			if (!determineRowAndColumnCountOK(variable, timeDimensionIndex, zDimensionIndex)) {
				continue;
			}

			Variable xVariable = netcdfFile.findVariable(xVariableName);
			Variable yVariable = netcdfFile.findVariable(yVariableName);

			// Both ranges start at the full extent. The x range is added only when an x dimension
			// exists, and determineImportGeometry may change them to a sub-extent.
			List<Range> wantedXIndexRanges = new ArrayList<Range>();
			List<Range> wantedYIndexRanges = new ArrayList<Range>();
			if (xPos > 0) {
				wantedXIndexRanges.add(new Range(0, variable.getShape(xPos) - 1));
			}
			wantedYIndexRanges.add(new Range(0, variable.getShape(yPos) - 1));

			//configured geometry takes preference over extracted NetCDF geometry
			final boolean rowsBottomToTop[] = new boolean[1];
			Geometry geometry = determineImportGeometry(netcdfFile, configuredGeometry, variable, xVariable, yVariable, rowCount, columnCount, rowsBottomToTop, wantedXIndexRanges, wantedYIndexRanges);
			assert wantedXIndexRanges.size() < 3;
			assert wantedYIndexRanges.size() == 1;
			Range wantedYIndexRange = wantedYIndexRanges.get(0);

			if (geometry == null) {
				log.warn("No grid geometry configured and not possible to create grid geometry from the information in NetCDF file " + netcdfFile.getLocation() + " Variable " + variable.getName() + " will be ignored.");
				continue;
			}

			boolean isGridWithoutCoordinates = xVariable == null;
			boolean isQuadrilateralGeometry = geometry.getType().isQuadrilateral();

			// A non-rectangular coordinate grid can only be mapped point by point. That is not
			// needed when there are no coordinates, or when the geometry is quadrilateral.
			useIndexMap = !NetcdfUtils.isGridRectangular(yVariable) && !isGridWithoutCoordinates && !isQuadrilateralGeometry;
			if (!useIndexMap) {
				// search through data dimensions to find out if y or x axis have been reversed
				determineGridOrientation(variable, isGridWithoutCoordinates, geometry.getType().isRectangularGrid(), rowsBottomToTop);
				// Data is read in file order and flipped afterwards, so the subset is taken from
				// the mirrored position. Example: rowCount 100, first 10, length 20 gives start
				// 100 - 30 = 70 and end 89.
				if (revertYaxis) {
					int newYStartIndex = rowCount - (wantedYIndexRange.first() + wantedYIndexRange.length());
					int newYEndIndex = newYStartIndex + wantedYIndexRange.length() - 1;
					wantedYIndexRange = new Range(newYStartIndex, newYEndIndex);
				}

				// Same mirroring for each x range, using columnCount.
				if (xPos > 0 && revertXaxis) { //x-dimension also found
					for (int n = 0; n < wantedXIndexRanges.size(); n++) {
						Range wantedXIndexRange = wantedXIndexRanges.get(n);
						int newXStartIndex = columnCount - (wantedXIndexRange.first() + wantedXIndexRange.length());
						int newXEndIndex = newXStartIndex + wantedXIndexRange.length() - 1;
						wantedXIndexRanges.set(n, new Range(newXStartIndex, newXEndIndex));
					}
				}
			} else { //custom geometry, uses index map
				// Clears state left by the previous variable, so the remapping path neither flips
				// nor reuses old reference indexes.
				revertYaxis = false;
				revertXaxis = false;
				referenceIndexes = null;
				// Labelled geometries use the label indexes. Unlabelled ones get a lookup table
				// built from the 2-D coordinates, which are present here because useIndexMap
				// requires coordinates.
				if (geometry.getLabel(0) != null) {
					createReferenceIndexesFromLabels(geometry);
				}
				if (geometry.getLabel(0) == null) {
					createIndexMap(geometry, yVariable.getName(), xVariable.getName());
				}
			}
			long[] netcdfTimes = NetcdfUtils.readTimes(timeVariable);
			// Ascending times allow range reads limited to wantedPeriod. Otherwise every time step
			// is visited and the handler decides per time.
			boolean timesAscending = LongArrayUtils.isAscending(netcdfTimes);
			// -- data depends on height
			for (int n = 0; n < wantedZIndices.size(); n++) {
				int wantedZIndex = wantedZIndices.get(n);
				// Re-announces this layer's header, so the values that follow go to that layer's
				// series.
				if (dataDependsOnZ) {
					final double netcdfZ = netcdfZCoordinates[wantedZIndex];
					header.setGeometry(new PointGeometry(GeoDatum.WGS_1984.createXYZ(Double.NaN, Double.NaN, netcdfZ)));
					timeSeriesContentHandler.setNewTimeSeriesHeader(header);
					if (log.isDebugEnabled()) {
						log.debug("Started import of layer with internal z coordinate " + netcdfZ + " for variable " + variable.getName());
					}
				}

				if (timesAscending) {
					importDataLoopOverTimeRanges(timeSeriesContentHandler, variable, timeDimensionIndex, xPos, yPos, zDimensionIndex, geometry, netcdfTimes, wantedPeriod, wantedXIndexRanges, wantedYIndexRange, wantedZIndex);
				} else {
					importDataLoopOverTimeSteps(timeSeriesContentHandler, variable, timeDimensionIndex, xPos, yPos, zDimensionIndex, geometry, netcdfTimes, wantedXIndexRanges, wantedYIndexRange, wantedZIndex);
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("Import " + variable.getName() + " finished");
			}
		}
		if (!anyTimeSeriesWanted) {
			log.info("No wanted variables found");
		}
	}

	/**
	 * Uses the file's datum, or else the configured datum, or else WGS 1984, to build the file
	 * geometry; any exception leaves it null. A configured geometry wins, but null is returned
	 * when it has more cells than the file grid or is an invalid regular sub-grid. For a valid
	 * regular sub-grid, the range lists are handed to determineWantedXAndYIndexRanges and the
	 * caller reads them afterwards.
	 */
	private static Geometry determineImportGeometry(NetcdfDataset netcdfDataset, Geometry configuredGeometry, Variable variable, Variable xVariable, Variable yVariable, int rowCount, int columnCount, boolean[] rowsBottomToTop, List<Range> wantedXIndexRanges, List<Range> wantedYIndexRanges) throws InvalidRangeException {
		Geometry netcdfFileGeometry;
		try {
			GeoDatum geoDatum = NetcdfUtils.getGeoDatumForDataVariable(netcdfDataset, variable);
			if (geoDatum == null) {
				geoDatum = configuredGeometry != null ? configuredGeometry.getGeoDatum() : GeoDatum.WGS_1984;
			}
			netcdfFileGeometry = NetcdfUtils.getGeometryForVariable(netcdfDataset, variable, xVariable, yVariable, geoDatum, rowCount, columnCount, rowsBottomToTop);
		} catch (Exception e) {
			if (configuredGeometry == null && log.isDebugEnabled()) {
				log.debug("No grid geometry configured and not possible to create grid geometry from the information in NetCDF file " + netcdfDataset.getLocation() + ". Error message was: " + e.getMessage(), e);
			}
			netcdfFileGeometry = null;
		}
		if (configuredGeometry != null && netcdfFileGeometry != null) {
			// valid sub geometry check
			if (configuredGeometry.size() > netcdfFileGeometry.size()) {
				log.warn("The configured grid extent for variable " + variable.getName() + " is not fully contained within the grid extent in NetCDF file " + netcdfDataset.getLocation() + ". Please adjust configuration. This variable will be ignored.");
				return null;
			}
			// Equal sizes, or non-regular types, return the configured geometry with the
			// full-extent ranges unchanged.
			final boolean regularGridIsSubset = configuredGeometry.size() != netcdfFileGeometry.size() && configuredGeometry.getType() == GeometryType.REGULAR_GRID && netcdfFileGeometry.getType() == GeometryType.REGULAR_GRID;
			if (regularGridIsSubset) {
				if (!NetcdfUtils.isValidSubGeometry(variable, (RegularGridGeometry) netcdfFileGeometry, (RegularGridGeometry) configuredGeometry)) {
					return null;
				}
				NetcdfUtils.determineWantedXAndYIndexRanges((RegularGridGeometry) netcdfFileGeometry, (RegularGridGeometry) configuredGeometry, wantedXIndexRanges, wantedYIndexRanges);
				return configuredGeometry;
			}
			return configuredGeometry;
		} else if (configuredGeometry != null) {
			return configuredGeometry;
		} else if (netcdfFileGeometry != null) {
			return netcdfFileGeometry;
		}
		return null;
	}

	/**
	 * Used when the configured grid geometry has labels; each label holds the NetCDF index of the cell.
	 */
	private void createReferenceIndexesFromLabels(Geometry geometry) {
		// Each label is parsed as a float and truncated, so "12.0" and "12" both give index 12.
		referenceIndexes = new int[geometry.size()]; //cellIndex -> ncIndex
		for (int i = 0, n = geometry.size(); i < n; i++) {
			referenceIndexes[i] = (int) TextUtils.parseFloat(geometry.getLabel(i));
		}
	}

	//-- determine number of rows and columns that the NetCDF grid contains 
	private boolean determineRowAndColumnCountOK(Variable variable, int timeDimensionIndex, int zDimensionIndex) throws Exception {
		int[] sizeArray = variable.getShape();
		if (timeDimensionIndex == 0) {
			if (zDimensionIndex != -1 && sizeArray.length == 4) {
				// data depends on time, z and x, y
				if (zDimensionIndex == 1) {
					yPos = 2;
					xPos = 3;
				} else if (zDimensionIndex == 2) {
					yPos = 1;
					xPos = 3;
				} else {
					assert zDimensionIndex == 3;
					yPos = 1;
					xPos = 2;
				}
			} else if (zDimensionIndex != -1 && sizeArray.length == 3) {
				// data depends on time, z and x XOR y
				if (zDimensionIndex == 1) {
					yPos = 2;
					xPos = -1;
				} else {
					assert zDimensionIndex == 2;
					yPos = 1;
					xPos = -1;
				}
			} else if (sizeArray[1] == 1 && sizeArray.length == 4) {
				// data depends on time, 1-z and x, y
				yPos = 2;
				xPos = 3;
			} else if (sizeArray.length == 4 && sizeArray[2] == 1) {
				// data depends on time, z, 1-y and x
				yPos = 1;
				xPos = 3;
			} else if (sizeArray.length == 3 || (sizeArray.length > 3 && sizeArray[3] == 1)) {
				// data depends on time and x, 1-y
				yPos = 1;
				xPos = 2;
			} else if (sizeArray.length == 2) {
				// no x dimension, 1-x
				yPos = 1;
				xPos = -1;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Unsupported format detected for coordinates in netcdf file " + netcdfFile.getLocation() + " for variable " + variable.getName() + ", this variable will be ignored.");
				}
				return false;
			}
			if (xPos > 0) {
				rowCount = sizeArray[yPos];
				columnCount = sizeArray[xPos];
			} else {
				rowCount = sizeArray[yPos];
				columnCount = 1;
			}
		} else { //time on rightmost position
			yPos = 0;
			xPos = 1;
			rowCount = sizeArray[yPos];
			columnCount = sizeArray[xPos];
		}
		return true;
	}

	/**
	 * Use different strategies to find the x and y dimension. 
	 */
	private void determineCoordinateVariables(NetcdfFile netcdfFile, Variable variable, int timeDimensionIndex) throws Exception {
		Variable latitudeVariable = NetcdfUtils.findVariable1DByDimensionAndUnitForVariable(variable, netcdfFile, NetcdfUtils.ALLOWED_LATITUDE_UNITS);
		Variable longitudeVariable = NetcdfUtils.findVariable1DByDimensionAndUnitForVariable(variable, netcdfFile, NetcdfUtils.ALLOWED_LONGITUDE_UNITS);
		if (latitudeVariable != null && longitudeVariable != null) {
			this.yVariableName = latitudeVariable.getName();
			this.xVariableName = longitudeVariable.getName();
			return;
		}

		latitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "latitude");
		longitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "longitude");
		if (latitudeVariable != null && longitudeVariable != null) {
			this.yVariableName = latitudeVariable.getName();
			this.xVariableName = longitudeVariable.getName();
			return;
		}

		latitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "grid_latitude");
		longitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "grid_longitude");
		if (latitudeVariable != null && longitudeVariable != null) {
			this.yVariableName = latitudeVariable.getName();
			this.xVariableName = longitudeVariable.getName();
			return;
		}

		// for meteo data
		latitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "projection_y_coordinate");
		longitudeVariable = NetcdfUtils.findVariable1DByDimensionAndStandardNameForVariable(variable, netcdfFile, "projection_x_coordinate");
		if (latitudeVariable != null && longitudeVariable != null) {
			this.yVariableName = latitudeVariable.getName();
			this.xVariableName = longitudeVariable.getName();
			return;
		}

		// try 'coordinates' attribute
		String coordinatesString = NetcdfUtils.getAttributeStringValue(variable, "coordinates");
		if (coordinatesString != null) {
			// The attribute lists variable names separated by spaces; fewer than two names skip
			// straight to the dimension fallback.
			String[] coordinateVariableNames = TextUtils.split(coordinatesString, ' ');
			if (coordinateVariableNames.length >= 2) {
				latitudeVariable = NetcdfUtils.getLatitudeCoordinateVariable(netcdfFile, coordinateVariableNames);
				longitudeVariable = NetcdfUtils.getLongitudeCoordinateVariable(netcdfFile, coordinateVariableNames);
				if (latitudeVariable != null && longitudeVariable != null) {
					this.yVariableName = latitudeVariable.getName();
					this.xVariableName = longitudeVariable.getName();
					return;
				}
				// 'coordinates' attribute value is not compliant with CF-1.6 conventions. This data might be imported incorrectly without further notice
				if (log.isDebugEnabled()) {
					log.debug("Coordinates for variable " + variable.getName() + " in netcdf file " + netcdfFile.getLocation() + " are not compliant with CF-1.6 conventions. This data might be imported incorrectly without further notice.");
				}
				// When no latitude or longitude is recognised among the names, the first is taken
				// as y and the second as x.
				this.yVariableName = coordinateVariableNames[0];
				this.xVariableName = coordinateVariableNames[1];
				return;
			}
		}

		// fall back, no coordinate variables found (latitude- or longitude-units, latitude- or longitude-standard names, attribute 'coordinates').
		// -> find x or y variables by coordinate dimension
		//    irregular coordinate grids can be retrieved from 2-D x and y variables from the netcdf file.
		if (log.isDebugEnabled()) {
			log.debug("Coordinates for variable " + variable.getName() + " in netcdf file " + netcdfFile.getLocation() + " are not compliant with CF-1.6 conventions. This data might be imported incorrectly without further notice.");
		}

		if (timeDimensionIndex == 0) {
			//first index is reserved for time dimension, next two for y, x.
			yVariableName = variable.getDimension(1).getName();
			// Without a third dimension there is no x name, and "" is stored.
			xVariableName = variable.getDimensions().size() > 2 ? variable.getDimension(2).getName() : "";
		} else { //data > time
			yVariableName = variable.getDimension(0).getName();
			xVariableName = variable.getDimension(1).getName();
		}
	}

	private void importDataLoopOverTimeRanges(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable,
											  int timeDimensionIndex, int xDimensionIndex, int yDimensionIndex, int zDimensionIndex, Geometry geometry,
											  long[] netcdfTimes, Period wantedPeriod, List<Range> wantedXIndexRanges, Range wantedYIndexRange, int wantedZIndex) throws Exception {
		// determine which time indexes in the NetCDF file should be retrieved
		Range wantedTimeRange = NetcdfUtils.determineWantedTimeIndexRange(netcdfTimes, wantedPeriod);
		if (wantedTimeRange == null) {
			if (log.isDebugEnabled()) {
				log.debug("No wanted times found for variable " + variable.getName());
			}
			return;
		}

		// retrieve data in chunks with a maximum size defined by constant CHUNK_SIZE_BYTES
		long gridSizeBytes = geometry.size() * 8L;
		// At least one time step per chunk, even when a single grid exceeds the budget.
		int numberOfTimeStepsPerChunk = (int) Math.max(1, CHUNK_SIZE_BYTES / gridSizeBytes);
		int startTimeIndex = wantedTimeRange.first();
		int lastTimeIndex = wantedTimeRange.last();
		for (; startTimeIndex <= lastTimeIndex; startTimeIndex += numberOfTimeStepsPerChunk) {
			// The last chunk is clamped. Example: wanted indexes 0..29 with 13 steps per chunk
			// gives [0:12], [13:25] and [26:29].
			final int endTimeIndex = Math.min(startTimeIndex + numberOfTimeStepsPerChunk - 1, lastTimeIndex);
			if (log.isDebugEnabled()) {
				log.debug("Start import for time index range [" + startTimeIndex + ':' + endTimeIndex + ']');
			}
			Range subTimeRange = new Range(startTimeIndex, endTimeIndex);
			// Copies the chunk's times so that importTimes lines up index for index with the
			// slices read.
			long[] importTimes = LongArrayUtils.copyOfRange(netcdfTimes, subTimeRange.first(), subTimeRange.length());
			importGridData(variable, timeDimensionIndex, xDimensionIndex, yDimensionIndex, zDimensionIndex, geometry, importTimes, timeSeriesContentHandler, subTimeRange, wantedXIndexRanges, wantedYIndexRange, wantedZIndex);
		}
	}

	private void importDataLoopOverTimeSteps(TimeSeriesContentHandler timeSeriesContentHandler, Variable variable,
											 int timeDimensionIndex, int xDimensionIndex, int yDimensionIndex, int zDimensionIndex,
											 Geometry geometry, long[] netcdfTimes, List<Range> wantedXIndexRanges, Range wantedYIndexRange, int wantedZIndex) throws Exception {
		// wantedPeriod is not applied here. Each time is offered to the handler, and only steps it
		// does not reject are read, one at a time.
		for (int timeIndex = 0; timeIndex < netcdfTimes.length; timeIndex++) {
			if (log.isDebugEnabled()) {
				log.debug("Start import for time index: " + timeIndex);
			}
			timeSeriesContentHandler.setTime(netcdfTimes[timeIndex]);
			if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {
				final Range subTimeRange = new Range(timeIndex, timeIndex);
				importGridData(variable, timeDimensionIndex, xDimensionIndex, yDimensionIndex, zDimensionIndex, geometry, new long[]{netcdfTimes[timeIndex]}, timeSeriesContentHandler, subTimeRange, wantedXIndexRanges, wantedYIndexRange, wantedZIndex);
			}
		}
	}

	private void importGridData(Variable variable, int timeDimensionIndex, int xDimensionIndex, int yDimensionIndex, int zDimensionIndex, Geometry geometry, long[] importTimes, TimeSeriesContentHandler timeSeriesContentHandler, Range wantedTimeIndexRange, List<Range> wantedXIndexRanges, Range wantedYIndexRange, int wantedZIndex) throws IOException {
		final int timeStepCount = wantedTimeIndexRange.length();
		// Each time slice read needs its own timestamp; a mismatch would pair values with the
		// wrong times.
		if (importTimes == null || importTimes.length != timeStepCount) {
			throw new IllegalArgumentException("times array length must equal the number of times to read from the netcdf file.");
		}

		//read 3D array (time, x and y)
		//create origin and size arrays for entire variable
		final int[] origin = NetcdfUtils.createOrigin(variable);
		final int[] sizeArray = variable.getShape();

		origin[timeDimensionIndex] = wantedTimeIndexRange.first();
		sizeArray[timeDimensionIndex] = wantedTimeIndexRange.length();

		origin[yDimensionIndex] = wantedYIndexRange.first();
		sizeArray[yDimensionIndex] = wantedYIndexRange.length();

		if (zDimensionIndex != -1 && wantedZIndex != -1) {
			origin[zDimensionIndex] = wantedZIndex;
			// A z extent of 1 keeps the dimension, so each time slice still flattens to one layer
			// of rows times columns.
			sizeArray[zDimensionIndex] = 1;
		}

		//make 3D slice of data for all times, wantedYIndexRange and wantedXIndexRanges.
		Array array3D = NetcdfUtils.readGridData(variable, origin, sizeArray, xDimensionIndex, wantedXIndexRanges, revertXaxis);
		// When the read returns null, nothing is written for this chunk.
		if (array3D == null) {
			return;
		}
		if (revertYaxis) {
			// The range was mirrored in parse, and flipping here puts the rows in the wanted
			// order.
			array3D = array3D.flip(yDimensionIndex);
		}
		if (xDimensionIndex > 0 && revertXaxis) {
			array3D = array3D.flip(xDimensionIndex);
		}

		//cycle thru all time slices and format data
		for (int timeIndex = 0; timeIndex < timeStepCount; timeIndex++) {
			//make 2D slice
			Array array2D = array3D.slice(timeDimensionIndex, timeIndex);
			// The slice drops the time dimension and flattens the rest in row-major order, so cell
			// (row n, column m) sits at m + n * columnCount.
			float[] array1D = (float[]) array2D.get1DJavaArray(Float.class);
			//write data to FEWS
			writeGridDataToFewsForSingleTimeStep(variable, timeSeriesContentHandler, array1D, geometry, importTimes[timeIndex]);
		}
	}


	private void writeGridDataToFewsForSingleTimeStep(Variable variable, TimeSeriesContentHandler timeSeriesContentHandler, float[] netcdfData, Geometry geometry, long time) throws IOException {
		// More values than cells are accepted; fewer means the configured grid cannot be filled.
		if (netcdfData.length < geometry.size()) {
			throw new IOException("The grid definition found in the file is different than that defined in the overruling geometry in the grid configuration. Please check that these are the same.");
		}
		final float missingValue = NetcdfUtils.getMissingValueFloat(variable);
		final float scaleFactor = NetcdfUtils.getScaleFactor(variable);
		final float offSet = NetcdfUtils.getOffSet(variable);

		if (!useIndexMap) {
			// Values are converted in place, so the read array itself is handed to the handler.
			// The handler calls run in order: values, then geometry, then time, then
			// applyCurrentFields.
			NetcdfUtils.convertFloatValuesFromNetcdf(netcdfData, missingValue, scaleFactor, offSet);
			timeSeriesContentHandler.setCoverageValues(netcdfData); // direct bulk contentHandler call
		} else { //create custom map of data into grid cells
			final int cellCount = geometry.size();
			if (gridCellValuesBuffer.length != cellCount) {
				// Re-allocate buffer if it's not the right length.
				gridCellValuesBuffer = new float[cellCount];
			}

			//create custom points from the reference indexes
			if (referenceIndexes != null) {
				for (int i = 0; i < gridCellValuesBuffer.length; i++) {
					float value = netcdfData[referenceIndexes[i]];
					// Missing is tested on the raw value before scaling. Example: scale 0.1,
					// offset 273.15 and raw 150 give 288.15.
					if (value != missingValue) {
						value = value * scaleFactor + offSet;
						gridCellValuesBuffer[i] = value;
					} else {
						gridCellValuesBuffer[i] = Float.NaN;
					}
				}
			} else {
				fillBufferWithGridCellValuesNonRegularGrid(netcdfData, missingValue, scaleFactor, offSet);
			}
			timeSeriesContentHandler.setCoverageValues(gridCellValuesBuffer); // direct bulk contentHandler call
		}
		timeSeriesContentHandler.setGeometry(geometry);
		timeSeriesContentHandler.setTime(time);
		//set final attributes
		timeSeriesContentHandler.applyCurrentFields();
	}

	private void fillBufferWithGridCellValuesNonRegularGrid(float[] netcdfDataArray, float missingValue, float scaleFactor, float offSet) {
		// Columns go left to right and rows bottom to top. When two NetCDF cells map to the same
		// geometry cell, the one visited last wins.
		assert netcdfDataArray.length == (rowCount * columnCount);
		Arrays.fill(gridCellValuesBuffer, Float.NaN); //cells without a mapped NetCDF value stay NaN
		for (int m = 0; m <= columnCount - 1; m++) {
			for (int n = rowCount - 1; n >= 0; n--) {
				int index = cellIndexLookupTable[n][m];
				if (index != -1) {
					final float value = retrieveValue(netcdfDataArray, n, m, scaleFactor, offSet);
					// The missing test uses the raw value, while the value computed just above is
					// already scaled.
					if (netcdfDataArray[m + n * columnCount] == missingValue) {
						gridCellValuesBuffer[index] = Float.NaN;
					} else {
						gridCellValuesBuffer[index] = value;
					}
				}
			} // end for n
		} // end for m
	}

	private float retrieveValue(float[] targetDataArray, int n, int m, float scaleFactor, float offSet) {
		// Row-major flat index. Example: columnCount 4, n 2, m 1 gives 9.
		return targetDataArray[m + n * columnCount] * scaleFactor + offSet;
	}

	private void determineGridOrientation(Variable variable, boolean gridWithoutCoordinates, boolean isRectangularGeometry, boolean[] rowsBottomToTop) throws Exception {
		if (overrulingGridStartPoint != null) {
			// A start corner given through setGridStartPoint flips y only for SW on a rectangular
			// geometry; x is never flipped here.
			revertYaxis = overrulingGridStartPoint == GridCornerType.SW && isRectangularGeometry;
			revertXaxis = false;
		} else if (gridWithoutCoordinates) {
			// without any coordinates the grid starts in the SW corner
			revertYaxis = isRectangularGeometry;
			revertXaxis = false;
		} else  {
			if (isRectangularGeometry) {
				float[] xAxis = createAxisArray(variable, xPos);
				float[] yAxis = createAxisArray(variable, yPos);

				if (xAxis.length > 0 && yAxis.length > 0) {
					// Ascending y means the first file row is the lowest, so rows are flipped.
					// Descending x means columns run right to left and are flipped.
					revertYaxis = FloatArrayUtils.isAscending(yAxis);
					revertXaxis = !FloatArrayUtils.isAscending(xAxis);
				} else {
					// Without readable axis values, rows are assumed to start at the bottom.
					revertYaxis = true;
					revertXaxis = false;
				}
			} else if (xPos > 0) {
				revertYaxis = false;
				revertXaxis = false;
			} else {
				revertYaxis = false;
				revertXaxis = false;
			}
		}
	}

	// returns float[0] in case the dimension has no coordinate variable or it is written without values.
	private float[] createAxisArray(Variable variable, int pos) throws Exception {
		// Only a true coordinate variable named after the dimension counts; anything else gives an
		// empty axis.
		Dimension dim = variable.getDimensions().get(pos);
		Variable dimVar = netcdfFile.findVariable(dim.getName());
		if (dimVar != null && dimVar.isCoordinateVariable()) {
			final Array axisArray = dimVar.read();
			if (axisArray == null || axisArray.getSize() == 0L) {
				return new float[0];
			} else {
				return (float[]) axisArray.get1DJavaArray(Float.class);
			}
		}
		return new float[0];
	}

	private void createIndexMap(Geometry geometry, String yVariableName, String xVariableName) throws IOException {
		// Missing values are read per coordinate variable, and matching cells get -1 in the lookup
		// table.
		final double missingValueY = NetcdfUtils.getMissingValueDoubleForVariableName(netcdfFile, yVariableName);
		final double missingValueX = NetcdfUtils.getMissingValueDoubleForVariableName(netcdfFile, xVariableName);
		// The 2-D coordinate arrays are indexed [row][column] with the same rowCount by
		// columnCount shape as the table.
		this.cellIndexLookupTable = new int[rowCount][columnCount];

		final double[][] yCoordinates;
		final double[][] xCoordinates;
		try {
			yCoordinates = NetcdfUtils.readVariable2DArray(netcdfFile, yVariableName);
			xCoordinates = NetcdfUtils.readVariable2DArray(netcdfFile, xVariableName);
		} catch (Exception e) {
			throw new IOException("Error while reading x and y coordinates:" + ExceptionUtils.getMessage(e), e);
		}
		final double valueResolution;
		// Tolerance for accepting a cached guess: 10 m for metric datums, otherwise 0.0001 in the
		// datum's units.
		if (geometry.getGeoDatum().isUsingMeters()) {
			valueResolution = 10.0; // 10 m
		} else {
			valueResolution = 0.0001;
		}

		cachedIndex = 0;
		cachedDifference = 0;
		// The loop order follows the geometry's point order, so consecutive matches tend to differ
		// by a constant step that the cache predicts.
		final boolean rowOriented = isRowOriented(geometry, missingValueY, missingValueX, yCoordinates, xCoordinates);
		if (rowOriented) {
			// Increase cache hit ratio by looping through columns from left-to-right and from top-to-bottom
			for (int m = 0; m < columnCount; m++) {
				for (int n = 0; n < rowCount; n++) {
					createIndexMapForColumnAndRow(geometry, missingValueY, missingValueX, yCoordinates, xCoordinates, m, n, valueResolution);
				} // end for n
			} // end for m
		} else {
			for (int n = 0; n < rowCount; n++) {
				for (int m = 0; m < columnCount; m++) {
					createIndexMapForColumnAndRow(geometry, missingValueY, missingValueX, yCoordinates, xCoordinates, m, n, valueResolution);
				} // end for m
			} // end for n
		}
	}

	/**
	 * Finds the second valid point of the grid. If the index of its closest geometry point is 1 the geometry looks like a one-row based geometry.
	 */
	private boolean isRowOriented(Geometry geometry, double missingValueY, double missingValueX, double[][] yCoordinates, double[][] xCoordinates) {
		int count = 0;
		for (int m = 0; m < columnCount; m++) {
			for (int n = 0; n < rowCount; n++) {
				double y = yCoordinates[n][m];
				double x = xCoordinates[n][m];
				if (!Double.isNaN(y) && !Double.isNaN(x) && y != missingValueY && x != missingValueX) {
					count++;
					if (count >= 2) {
						final GeoPoint geoPoint = geometry.getGeoDatum().createXYZ(x, y, 0);
						final int index = geometry.indexOfClosestPoint(geoPoint);
						return index == 1;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Guesses the next index as the last match plus the last step. Example: matches at 4 then 5
	 * give a guess of 6, accepted when point 6 is within valueResolution in both x and y. Index 0
	 * is never accepted as a guess. A miss falls back to a closest-point search, which always
	 * assigns a cell however far away. Either way the cache is updated.
	 */
	private void createIndexMapForColumnAndRow(Geometry geometry, double missingValueY, double missingValueX, double[][] yCoordinates, double[][] xCoordinates, int m, int n, double valueResolution) {
		final int cellCount = geometry.size();
		double y = yCoordinates[n][m];
		double x = xCoordinates[n][m];
		if (!Double.isNaN(y) && !Double.isNaN(x) && y != missingValueY && x != missingValueX) {
			int index = cachedIndex + cachedDifference;
			if (index > 0 && index < cellCount) { // only then we have a valid index to start
				final GeoPoint guessedPoint = GeometryUtils.getPoint(geometry, index);
				if (MathUtils.almostEquals(guessedPoint.getX(), x, valueResolution) && MathUtils.almostEquals(guessedPoint.getY(), y, valueResolution)) {
					cellIndexLookupTable[n][m] = index;
					cachedDifference = index - cachedIndex;
					cachedIndex = index;
					return;
				}
			}
			// no index found in cache, find closest point to (x, y) in geometry
			final GeoPoint geoPoint = geometry.getGeoDatum().createXYZ(x, y, 0);
			index = geometry.indexOfClosestPoint(geoPoint);
			cellIndexLookupTable[n][m] = index;
			cachedDifference = index - cachedIndex;
			cachedIndex = index;
		} else {
			cellIndexLookupTable[n][m] = -1;
		}
	}

	/**
	 * Every geometry is compared with the first through ObjectUtils.equals. The list must be
	 * non-empty, and one mismatch returns false.
	 */
	private static boolean validateGeometries(ArrayList<Geometry> geometries) {
		assert !geometries.isEmpty();
		final Geometry firstGeometry = geometries.get(0);
		for (Geometry geometry : geometries) {
			if (!ObjectUtils.equals(geometry, firstGeometry)) {
				return false;
			}
		}
		return true;
	}

}
