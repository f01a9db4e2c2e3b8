/*
 * Reads time series rows from an external database table over JDBC and passes them, time by time,
 * to a TimeSeriesContentHandler. parse(Connection, handler) looks up the column indexes and runs a
 * query limited by the period given to setPeriod. It then turns each row into a TimeSeriesBlob and
 * drops the row early if the handler rejects every header in its group. Otherwise it unpacks each
 * singular member into times, values, flags and coverages. setPeriod must be called before parse,
 * because the query reads the period. setRegionConfig is optional; without it, custom flag sources
 * resolve to null. The result set, the column indexes, the header, the recycled array and the
 * coverage buffer are fields that are reused from row to row.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantLock;

import nl.ixvodex.fews.system.data.config.region.CustomFlagSource;
import nl.ixvodex.fews.system.data.config.region.QualifierSetId;
import nl.ixvodex.fews.system.data.config.region.RegionConfig;
import nl.ixvodex.fews.system.data.config.region.RegionConfigConsumer;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesValueType;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.ModifierDescriptor;
import nl.ixvodex.fews.system.data.runs.SystemActivityDescriptor;
import nl.ixvodex.fews.system.data.runs.SystemActivityType;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.runs.TaskRunIdDecorationUtils;
import nl.ixvodex.fews.system.data.runs.TimeSeriesBlob;
import nl.ixvodex.fews.system.data.runs.TimeSeriesGroup;
import nl.ixvodex.fews.system.data.runs.TimeSeriesQueries;
import nl.ixvodex.fews.system.data.runs.TimeSeriesSetGroupUtils;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesType;
import nl.ixvodex.util.BinaryUtils;
import nl.ixvodex.util.ByteArrayUtils;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FloatArrayUtils;
import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.Period;
import nl.ixvodex.util.PeriodConsumer;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.coverage.Coverage;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.DatabaseParser;
import nl.ixvodex.util.io.RecyclableDataInputStream;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.Flag;
import nl.ixvodex.util.timeseries.FlagSource;
import nl.ixvodex.util.timeseries.OutOfDetectionRangeFlag;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeStep;
import nl.ixvodex.util.timeseries.TimeStepUtils;
import nl.ixvodex.util.timeseries.ValueSource;

import org.apache.log4j.Logger;

public class FewsDatabaseTimeSeriesParser implements DatabaseParser<TimeSeriesContentHandler>, PeriodConsumer, RegionConfigConsumer {
	private static final Logger log = Logger.getLogger(FewsDatabaseTimeSeriesParser.class);

	/**
	 * One stream instance is handed to every blob decode, so rows do not each allocate a new one.
	 */
	private final RecyclableDataInputStream dataInputStream = new RecyclableDataInputStream();

	/**
	 * Holds the array returned by the previous decode, which is passed back as the recyclable
	 * argument for the next one.
	 */
	private TimeSeriesArray recyclable = null;

	/**
	 * GMT calendar, so that timestamps are bound and read as GMT whatever the JVM's default time
	 * zone is.
	 */
	private Calendar calendar = new GregorianCalendar(TimeZoneUtils.GMT);
	private TimeSeriesContentHandler timeSeriesContentHandler = null;
	private Connection connection = null;
	private Period period = null;
	/**
	 * Set at the start of each parse from the connection's class name; it makes getBytes stream
	 * the column as a java.sql.Blob.
	 */
	private boolean oracleDriver = false;

	/**
	 * Column indexes are resolved with findColumn at each parse; -1 marks an optional column that
	 * the result set does not have.
	 */
	private int creatorTaskRunIdColumn = -1;
	private int blobIdColumn = -1;
	private int moduleInstanceIdColumn = -1;
	private int parameterIdColumn = -1;
	private int qualifierSetIdColumn = -1;
	private int locationIdColumn = -1;
	private int beginTimeColumn = -1;
	private int endTimeColumn = -1;
	private int timeSeriesTypeColumn = -1;
	private int ensembleMemberIdColumn = -1;
	private int blobColumn = -1;
	private int creationTimeColumn = -1;
	private int synchLevelColumn = -1;
	private int expiryTimeColumn = -1;
	private int valueTypeColumn = -1;
	private int timeStepIdColumn = -1;
	private int aggregationPeriodIdColumn = -1;
	private int cycleIdColumn = -1;
	private int externalForecastingStartTimeColumn = -1;
	private int constantFlagColumn = -1;
	private int maxValueColumn = -1;
	private int sampleIdColumn = -1;

	/**
	 * Both counters are reset at the start of parse and logged when it ends; rows skipped as
	 * unwanted are counted in neither.
	 */
	private int rowsParsed = 0;
	private int corruptRows = 0;

	/**
	 * Open only while parse runs; the row readers below all read the current row of this set.
	 */
	private ResultSet resultSet = null;
	/**
	 * Reused across time steps and reallocated only when a coverage has a different cell count, so
	 * its contents are overwritten at the next coverage time.
	 */
	private float[] coverageBuffer = FloatArrayUtils.EMPTY_ARRAY;

	/**
	 * A single header instance is refilled for every singular member and handed to the handler
	 * each time.
	 */
	private DefaultTimeSeriesHeader header = new DefaultTimeSeriesHeader();
	private RegionConfig regionConfig = null;

	@Override
	public void setPeriod(Period period) {
		this.period = period;
	}

	@Override
	public void parse(Connection connection, TimeSeriesContentHandler timeSeriesContentHandler) throws Exception {
		this.timeSeriesContentHandler = timeSeriesContentHandler;
		this.connection = connection;
		// The test only checks whether the connection's class name contains the text "Oracle".
		this.oracleDriver = connection.getClass().getName().contains("Oracle");
		rowsParsed = 0;
		corruptRows = 0;
		
		// try-with-resources closes the statement after the inner finally has already closed the
		// result set.
		try ( PreparedStatement statement = createPreparedStatement() )

		{
			resultSet = statement.executeQuery();
			// findColumn throws SQLException for an absent column; a missing required column
			// aborts parse, while the four optional ones are caught and set to -1.
			try {
				creatorTaskRunIdColumn = resultSet.findColumn("creatorTaskRunId");
				blobIdColumn = resultSet.findColumn("blobId");
				moduleInstanceIdColumn = resultSet.findColumn("moduleInstanceId");
				parameterIdColumn = resultSet.findColumn("parameterId");
				try {
					qualifierSetIdColumn = resultSet.findColumn("qualifierSetId");
				} catch (SQLException e) {
					qualifierSetIdColumn = -1;
				}
				locationIdColumn = resultSet.findColumn("locationId");
				beginTimeColumn = resultSet.findColumn("beginTime");
				endTimeColumn = resultSet.findColumn("endTime");
				timeSeriesTypeColumn = resultSet.findColumn("timeSeriesType");
				ensembleMemberIdColumn = resultSet.findColumn("ensembleMemberId");
				blobColumn = resultSet.findColumn("blob");
				creationTimeColumn = resultSet.findColumn("creationTime");
				synchLevelColumn = resultSet.findColumn("synchLevel");
				expiryTimeColumn = resultSet.findColumn("expiryTime");
				valueTypeColumn = resultSet.findColumn("valueType");
				timeStepIdColumn = resultSet.findColumn("timeStepId");
				try {
					aggregationPeriodIdColumn = resultSet.findColumn("aggregationPeriodId");
				} catch (SQLException e) {
					aggregationPeriodIdColumn = -1;
				}
				try {
					cycleIdColumn = resultSet.findColumn("repeatCycleId");
				} catch (SQLException e) {
					cycleIdColumn = -1;
				}
				try {
					sampleIdColumn = resultSet.findColumn("sampleId");
				} catch (SQLException e) {
					sampleIdColumn = -1;
				}
				externalForecastingStartTimeColumn = resultSet.findColumn("externalForecastingStartTime");
				constantFlagColumn = resultSet.findColumn("constantFlag");
				maxValueColumn = resultSet.findColumn("maxValue");
			
				parse();
			} finally {
				resultSet.close();
				resultSet = null;
				if (log.isInfoEnabled())
					log.info(rowsParsed + " rows parsed from external FEWS database");
				if (log.isInfoEnabled())
					log.info(corruptRows + " corrupt rows skipped from external FEWS database");
				this.timeSeriesContentHandler = null;
			}
		}
	}

	private PreparedStatement createPreparedStatement() throws SQLException {
		// Compared by identity, so only the ANY_TIME constant itself skips the time filter.
		if (period == Period.ANY_TIME) {
			// Both queries take only rows with timeSeriesType <= 1, ordered by creationTime and
			// then blobId, so older rows reach the handler first.
			return connection.prepareStatement("SELECT TimeSeries.* FROM TimeSeries WHERE timeSeriesType <= 1 ORDER BY creationTime, blobId");
		} else {
			String sql =
					"SELECT TimeSeries.* FROM TimeSeries WHERE beginTime <= ? AND ? <= endTime AND timeSeriesType <= 1 ORDER BY creationTime, blobId";
			PreparedStatement res = connection.prepareStatement(sql);

			Timestamp startTimestamp = new Timestamp(period.getStartTime());
			Timestamp endTimestamp = new Timestamp(period.getEndTime());
			// The period's end is bound to the first parameter and its start to the second,
			// matching the order of the two placeholders.
			res.setTimestamp(1, endTimestamp, calendar);
			res.setTimestamp(2, startTimestamp, calendar);
			return res;
		}
	}

	private void parse() throws SQLException {
		while (resultSet.next()) {
			// Each row's failure is caught on its own, so one corrupt row does not stop the import
			// of the rest.
			try {
				TimeSeriesBlob blob = readBlob();
				if (blob == null) {
					continue;
				}
				assert blob.getPeriod().isAnyTimeCommon(period);
				putBlob(blob);
				rowsParsed++;
			} catch (Exception e) {
				// Only the first corrupt row is logged as an error; later ones are logged at debug
				// level, so a bad table does not flood the log.
				if (corruptRows == 0) {
					log.error("Blob could not be read " + getPrimaryKeyText() + '\n' + ExceptionUtils.getMessage(e), e);
				} else if (log.isDebugEnabled()) {
					log.debug("Blob could not be read " + getPrimaryKeyText() + '\n' + ExceptionUtils.getMessage(e), e);
				}
				corruptRows++;
			}
		}
	}

	/**
	 * Used only in log messages; if the key columns cannot be read, it falls back to a fixed text.
	 */
	private String getPrimaryKeyText() {
		try {
			return resultSet.getString(creatorTaskRunIdColumn) + ' ' + resultSet.getString(blobIdColumn);
		} catch (Exception e) {
			return "unknown id";
		}
	}

	/**
	 * Returns true as soon as one singular member's header is not rejected for all times. It
	 * leaves the handler holding the header of the last member it checked.
	 */
	private boolean isBlobWanted(TimeSeriesGroup group, long externalForecastTime, long creationTime) {
		int n = group.size();
		for (int i = 0; i < n; i++) {
			TimeSeriesGroup singularGroup = group.get(i);
			updateHeader(singularGroup, externalForecastTime, creationTime);
			timeSeriesContentHandler.setTimeSeriesHeader(header);
			if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the header again before each member, so the values applied next are attributed to that
	 * member's series.
	 */
	private void putBlob(TimeSeriesBlob blob) throws Exception {
		TimeSeriesGroup group = blob.getTimeSeriesGroup();
		int n = group.size();
		for (int i = 0; i < n; i++) {
			TimeSeriesGroup singularGroup = group.get(i);
			updateHeader(singularGroup, blob.getExternalForecastingStartTime(), blob.getCreationTime());
			if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected()) {
				putBlob(blob, singularGroup);
			}
		}
	}

	private void putBlob(TimeSeriesBlob blob, TimeSeriesGroup timeSeriesGroup) throws Exception {
		// Each singular member has its own sub-blob; a null byte array means that member has no
		// data in this row.
		int subBlobIndex = blob.getIndex(timeSeriesGroup);
		byte[] bytes = blob.getBytes(subBlobIndex);
		if (bytes == null) {
			return;
		} else if (bytes.length <= 8) {
			long time = bytes == ByteArrayUtils.EMPTY_ARRAY ? blob.getPeriod().getStartTime() : BinaryUtils.getLong(bytes, 0);
			timeSeriesContentHandler.setTime(time);
			timeSeriesContentHandler.setValue(blob.getMaxValue(subBlobIndex));
			timeSeriesContentHandler.setFlag(blob.getConstantFlag(subBlobIndex));
			timeSeriesContentHandler.applyCurrentFields();
		} else {
			boolean scalar = timeSeriesGroup.isScalarOrSample();
			TimeStep timeStep = TimeStepUtils.getTimeStep(timeSeriesGroup.getTimeStepId());
			Geometry requiredGeometry = scalar ? null : timeSeriesContentHandler.getOverrulingGeometry();  // overruling geometry only applies to non-scalar series
			TimeSeriesArray array = blob.toTimeSeriesArray(timeSeriesGroup, timeStep, requiredGeometry, null, bytes, dataInputStream, recyclable);
			if (array == null) return;
			// Kept only when decoding produced an array, so the next decode can reuse it.
			recyclable = array;
			assert blob.getPeriod().contains(array.getStartTime(), array.getEndTime());

			// Tells the handler the full period of the blob before any of its times are applied.
			timeSeriesContentHandler.setEstimatedPeriod(blob.getPeriod());

			int n = array.size();
			for (int i = 0; i < n; i++) {
				long time = array.getTime(i);
				// The decoded array can extend beyond the requested period, so each time outside
				// it is dropped one by one. The per-time rejection check is asked only after
				// setTime.
				if (period.contains(time)) {
					timeSeriesContentHandler.setTime(time);
					if (!timeSeriesContentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()) {

						timeSeriesContentHandler.setFlag(Flag.get(array.getFlag(i)));
						timeSeriesContentHandler.setFlagSource(getFlagSourceId(array.getFlagSource(i)));
						timeSeriesContentHandler.setValueSource(ValueSource.get(array.getValueSource(i)));
						timeSeriesContentHandler.setOutOfDetectionRangeFlag(OutOfDetectionRangeFlag.get(array.getOutOfDetectionRangeFlag(i)));
						timeSeriesContentHandler.setComment(array.getComment(i));

						if (scalar) {
							timeSeriesContentHandler.setValue(array.getValue(i));
						} else {
							Coverage coverage = array.getCoverage(i);
							// A missing grid at this time is passed on as null coverage values,
							// not as an empty buffer.
							if (coverage == null) {
								timeSeriesContentHandler.setCoverageValues(null);
							} else {
								timeSeriesContentHandler.setValueResolution(coverage.getValueResolution());
								int size = coverage.getGeometry().size();
								// For example, a 100-cell grid followed by a 120-cell grid
								// allocates a new 120-float array, while a second 120-cell grid
								// reuses it.
								if (coverageBuffer.length != size) coverageBuffer = new float[size];
								coverage.read(coverageBuffer);
								timeSeriesContentHandler.setGeometry(coverage.getGeometry());
								timeSeriesContentHandler.setCoverageValues(coverageBuffer);
							}
						}
						timeSeriesContentHandler.applyCurrentFields();
					}
				}
			}
		}
	}

	/**
	 * Long.MIN_VALUE as the forecast time means the row is not an external forecast. Such rows use
	 * setTimeSeriesHeader, and all others use setNewTimeSeriesHeader.
	 */
	private void updateHeader(TimeSeriesGroup group, long externalForecastTime, long creationTime) {
		assert group.isSingular();
		header.setParameterId(group.getParameterId());
		header.setQualifierIds(QualifierSetId.getQualifierIds(group.getQualifierSetId()));
		header.setLocationId(group.getLocationId());
		Ensemble ensembleMembers = group.getEnsembleMembers();
		header.setEnsembleId(ensembleMembers.getEnsembleId());
		header.setEnsembleMemberId(group.getEnsembleMember().getId());
		header.setForecastTime(externalForecastTime);
		header.setTimeStep(TimeStepUtils.getTimeStep(group.getTimeStepId()));
		header.setCreationTime(creationTime);
		if (externalForecastTime == Long.MIN_VALUE) {
			timeSeriesContentHandler.setTimeSeriesHeader(header);
		} else {
			timeSeriesContentHandler.setNewTimeSeriesHeader(header);
		}
	}

	/**
	 * Cheap filters run first: modifier rows, temporary rows and unwanted headers return null
	 * before the blob column is read. Invalid content throws instead, and parse counts it as a
	 * corrupt row.
	 */
	private TimeSeriesBlob readBlob() throws Exception {
		String decoratedTaskRunId = getRequiredString(creatorTaskRunIdColumn);
		String taskRunId = TaskRunIdDecorationUtils.getTaskRunId(decoratedTaskRunId);
		int partition = TaskRunIdDecorationUtils.getEnsemblePartition(decoratedTaskRunId, taskRunId);
		int partitionCount = TaskRunIdDecorationUtils.getEnsemblePartitionCount(decoratedTaskRunId, taskRunId);
		int blobId = getBlobId();
		if (blobId == -1) return null; // Ignore modifier data sets

		long creationTime = getRequiredTimeStampAsMillis(creationTimeColumn);
		int synchLevel = resultSet.getInt(synchLevelColumn);
		// A NULL expiry time is read as Long.MAX_VALUE before the temporary-row test.
		long expiryTime = getTimeStampAsMillis(expiryTimeColumn, Long.MAX_VALUE);
		if (TimeSeriesBlob.isTemporary(synchLevel, creationTime, expiryTime)) return null;

		String moduleInstanceId = getRequiredString(moduleInstanceIdColumn);
		String parameterId = getRequiredString(parameterIdColumn);
		String qualifierSetId = qualifierSetIdColumn == -1 ? null : resultSet.getString(qualifierSetIdColumn);
		// An empty qualifier set id is treated the same as an absent one.
		if (qualifierSetId != null && qualifierSetId.isEmpty()) qualifierSetId = null;
		String locationId = getRequiredString(locationIdColumn);

		String timeStepId = getRequiredString(timeStepIdColumn);
		String aggregationPeriodId = aggregationPeriodIdColumn == -1 ? null : resultSet.getString(aggregationPeriodIdColumn);
		String cycleId = cycleIdColumn == -1 ? null : resultSet.getString(cycleIdColumn);
		TimeSeriesValueType valueType = getValueType(taskRunId);
		TimeSeriesType timeSeriesType = getTimeSeriesType(taskRunId);

		String ensembleMemberId = getEnsembleMemberId();
		// getEnsembleMemberId maps NULL, "main" and "main$0" to "main$0", and this line then maps
		// that to null. The main member therefore reaches the group lookup as null.
		if (ensembleMemberId.equals("main$0")) ensembleMemberId = null;

		String sampleId = sampleIdColumn == -1 ? null : TextUtils.trimToNull(resultSet.getString(sampleIdColumn));
		// The sample id is set on the handler for every row that gets this far, including rows
		// later rejected, and is null when the column is absent or blank.
		timeSeriesContentHandler.setSampleId(sampleId);

		Period period = getPeriod();
		assert this.period.isAnyTimeCommon(period);

		long externalForecastingStartTime = getExternalForecastTime(timeSeriesType);

		TimeSeriesGroup timeSeriesGroup = TimeSeriesSetGroupUtils
				.getTimeSeriesGroup(moduleInstanceId, parameterId, qualifierSetId, locationId, timeStepId, aggregationPeriodId, cycleId, valueType,
						timeSeriesType, ensembleMemberId);
		// The header check needs the group and forecast time, which is why it comes after they are
		// built and before the blob bytes are fetched.
		if (!isBlobWanted(timeSeriesGroup, externalForecastingStartTime, creationTime)) return null;

		byte overallConstantFlag = getOverallConstantFlag(period, timeSeriesGroup);
		float overallMaxValue = (float) getDouble(maxValueColumn, Double.NaN);
		byte[] bytes = getBytes(blobColumn);
		// A blob of zero or one byte is treated as no blob, which gives an overall size of 0 and
		// skips loadBytes.
		if (bytes != null && bytes.length <= 1) bytes = null;

		int overallBlobSize = bytes == null ? 0 : bytes.length;
		SystemActivityDescriptor systemActivityDescriptor = new SystemActivityDescriptor(taskRunId, partitionCount, SystemActivityType.SO, false);
		TimeSeriesBlob res = new TimeSeriesBlob(0, systemActivityDescriptor, TaskRunDescriptor.NONE, partition, blobId, 0, ModifierDescriptor.NONE,
				period, externalForecastingStartTime, creationTime, expiryTime, -1L, timeSeriesGroup, overallConstantFlag, overallMaxValue,
				overallBlobSize);

		if (bytes != null) {
			// The lock is created fresh for each row and held for the whole load, because
			// loadBytes takes a lock argument.
			ReentrantLock lock = new ReentrantLock();
			lock.lock();
			try {
				res.loadBytes(new ByteArrayInputStream(bytes), TimeSeriesQueries.ALL, lock);
			} finally {
				lock.unlock();
			}
		}
		return res;
	}

	/**
	 * The constant flag column is consulted only for a singular group whose period has zero
	 * duration; every other row gets 100. For a single-value row, a NULL flag becomes 100 and is
	 * then rejected, so such a row counts as corrupt.
	 */
	private byte getOverallConstantFlag(Period period, TimeSeriesGroup timeSeriesGroup) throws SQLException {
		byte res;
		boolean singleValue = timeSeriesGroup.isSingular() && period.getDuration() == 0L;
		if (!singleValue) return 100;
		res = (byte) resultSet.getInt(constantFlagColumn);
		if (resultSet.wasNull())
			res = 100;
		else if (!TimeSeriesArray.isValidFlag(res)) throw new SQLException("Invalid flag " + res);
		if (res == 100) throw new SQLException("Flag should be constant when there is only one value stored in a row");
		return res;
	}

	/**
	 * Only external forecasts carry a forecast time; for them a NULL column is an error, and for
	 * other types Long.MIN_VALUE is returned.
	 */
	private long getExternalForecastTime(TimeSeriesType timeSeriesType) throws SQLException {
		if (timeSeriesType != TimeSeriesType.EXTERNAL_FORECASTING) return Long.MIN_VALUE;
		long res = getTimeStampAsMillis(externalForecastingStartTimeColumn, Long.MIN_VALUE);
		if (res == Long.MIN_VALUE) throw new SQLException("ExternalForecastingStartTime is required for external forecast blobs");
		return res;
	}

	/**
	 * Begin and end are both required, and begin may equal end, which gives the zero-duration
	 * period of a single-value row.
	 */
	private Period getPeriod() throws SQLException {
		long beginTime = getRequiredTimeStampAsMillis(beginTimeColumn);
		long endTime = getRequiredTimeStampAsMillis(endTimeColumn);
		if (beginTime > endTime) throw new SQLException("Begin time > end time " + new Date(beginTime) + " > " + new Date(endTime));
		return new Period(beginTime, endTime);
	}

	/**
	 * Normalises the three ways of naming the main member to one value, so the check in readBlob
	 * needs only one comparison.
	 */
	private String getEnsembleMemberId() throws SQLException {
		String res = resultSet.getString(ensembleMemberIdColumn);
		return res == null || res.equals("main$0") || res.equals("main") ? "main$0" : res;
	}

	/**
	 * The creator id is used only to identify the row in the error message.
	 */
	private TimeSeriesType getTimeSeriesType(String creatorSystemActivityId) throws SQLException {
		int intId = getRequiredInt(timeSeriesTypeColumn);
		TimeSeriesType res = TimeSeriesType.getByIntId(intId);
		if (res == null) throw new SQLException("Unknown timeSeriesType :" + intId + ':' + creatorSystemActivityId);
		return res;
	}

	private TimeSeriesValueType getValueType(String creatorSystemActivityId) throws SQLException {
		int intId = getRequiredInt(valueTypeColumn);
		TimeSeriesValueType res = TimeSeriesValueType.getByIntId(intId);
		if (res == null) throw new SQLException("Unknown value type :" + intId + ':' + creatorSystemActivityId);
		return res;
	}

	/**
	 * Ids starting with MOD_ return -1, which readBlob skips. Any other text must parse as an int,
	 * so "12a" throws and the row counts as corrupt.
	 */
	private int getBlobId() throws SQLException {
		String blobIdString = getRequiredString(blobIdColumn);
		if (blobIdString.startsWith("MOD_")) {
			return -1;
		} else {
			try {
				return Integer.parseInt(blobIdString);
			} catch (NumberFormatException e) {
				throw new SQLException("Blob id should be an integer " + blobIdString, e);
			}
		}
	}

	/**
	 * On other drivers the bytes are read directly. On the Oracle path the Blob length is cast to
	 * int, and the stream is closed after reading.
	 */
	private byte[] getBytes(int columnIndex) throws SQLException, IOException {
		if (!oracleDriver)
			return resultSet.getBytes(columnIndex);
		else {
			Blob blob = resultSet.getBlob(columnIndex);
			if (blob == null) return null;
			try (InputStream stream = blob.getBinaryStream()) {
				return IOUtils.readBytes(stream, (int) blob.length());
			}
		}
	}

	/**
	 * wasNull must be checked right after getDouble, because getDouble returns 0.0 for SQL NULL.
	 */
	private double getDouble(int columnIndex, double defaultValue) throws SQLException {
		double res = resultSet.getDouble(columnIndex);
		if (resultSet.wasNull()) return defaultValue;
		return res;
	}

	/**
	 * Reads with the GMT calendar and returns defaultTime for NULL instead of failing.
	 */
	private long getTimeStampAsMillis(int columnIndex, long defaultTime) throws SQLException {
		Timestamp timestamp = resultSet.getTimestamp(columnIndex, calendar);
		if (timestamp == null) return defaultTime;
		return timestamp.getTime();
	}

	/**
	 * The error names the column by reading the result set metadata.
	 */
	private long getRequiredTimeStampAsMillis(int columnIndex) throws SQLException {
		Timestamp timestamp = resultSet.getTimestamp(columnIndex, calendar);
		if (timestamp == null)
			throw new SQLException("Value of required column " + resultSet.getMetaData().getColumnName(columnIndex) + " is NULL; SQL script should be fixed");
		return timestamp.getTime();
	}

	private String getRequiredString(int columnIndex) throws SQLException {
		String res = resultSet.getString(columnIndex);
		if (res == null)
			throw new SQLException("Value of required column " + resultSet.getMetaData().getColumnName(columnIndex) + " is NULL; SQL script should be fixed");
		return res;
	}

	/**
	 * As with getDouble, wasNull is the only way to tell a NULL from a stored 0.
	 */
	private int getRequiredInt(int columnIndex) throws SQLException {
		int res = resultSet.getInt(columnIndex);
		if (resultSet.wasNull())
			throw new SQLException("Value of required column " + resultSet.getMetaData().getColumnName(columnIndex) + " is NULL; SQL script should be fixed");
		return res;
	}

	/**
	 * 0 maps to no source. Built-in sources are looked up next, then the region config's custom
	 * sources, and an unknown code returns null.
	 */
	private String getFlagSourceId(byte flagSource) {
		if (flagSource == 0) return null;
		FlagSource source = FlagSource.get(flagSource);
		if (source != null) return source.getId();
		if (regionConfig == null) return null;
		CustomFlagSource customFlagSource = regionConfig.getCustomFlagSources().get(flagSource);
		if (customFlagSource == null) return null;
		return customFlagSource.getId();
	}

	@Override
	public void setRegionConfig(RegionConfig regionConfig) {
		this.regionConfig = regionConfig;
	}
}
