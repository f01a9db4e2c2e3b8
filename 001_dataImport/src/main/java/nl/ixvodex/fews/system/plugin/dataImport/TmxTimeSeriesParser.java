/*
 * Imports time series from database tables over JDBC. The headers arrive first through
 * setTimeSeriesHeaders; parse then walks them, builds one SQL query per header from its location,
 * parameter and first qualifier, and streams each row into the content handler. A header with no
 * qualifier reads its own table of timestamp, value and status. A header with a qualifier reads a
 * shared table filtered by channel and location code. A header whose table is missing is skipped,
 * and a failure on one header is logged without stopping the rest.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.io.DatabaseParser;
import nl.ixvodex.util.sql.SqlUtils;
import nl.ixvodex.util.timeseries.Flag;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;
import nl.ixvodex.util.timeseries.TimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesHeadersConsumer;

import org.apache.log4j.Logger;

public class TmxTimeSeriesParser implements DatabaseParser<TimeSeriesContentHandler>, TimeSeriesHeadersConsumer {

	private static final Logger log = Logger.getLogger(TmxTimeSeriesParser.class);

	/**
	 * Must be set through setTimeSeriesHeaders before parse, which iterates it directly.
	 */
	private TimeSeriesHeader[] headers = null;
	private TimeSeriesContentHandler contentHandler = null;
	private Connection connection = null;

	@Override
	public void setTimeSeriesHeaders(final TimeSeriesHeader[] timeSeriesHeaders) {
		headers = timeSeriesHeaders;
	}

	@Override
	public void parse(final Connection connection, final TimeSeriesContentHandler contentHandler) throws Exception {
		// Kept in fields so the per-header helpers can use them without passing them along.
		this.connection = connection;
		this.contentHandler = contentHandler;

		for (TimeSeriesHeader header : headers) {
			try {
				parse(header);
			} catch (Exception e) {
				final String msg = "TimeSeriesImport.Tmx: time series parameter = " + header.getParameterId() +
						", location: " + header.getLocationId() + " can not be imported, table name = " + getTableName(header) + '\n' + ExceptionUtils.getMessage(e);
				if (log.isInfoEnabled())
					log.info(msg);
				else if (log.isDebugEnabled())
					log.info(msg, e);

			}
		}
	}

	/**
	 * Returns null when the table or view does not exist, and the caller treats that as nothing to
	 * import. Only the non-qualified query selects a third column, and parseResultSet relies on
	 * that to find the status flag.
	 */
	private String getSql(final TimeSeriesHeader header) throws Exception {
		final String table = getTableName(header);
		if (!SqlUtils.tableOrViewExists(connection, table))
			return null;
		// A qualified ("digital") header reads a shared table, so rows are narrowed by Channel
		// (parameter) and LocCode (location), which are bound in parse.
		final boolean digital = header.getQualifierCount() > 0;
		if (digital)
			return "SELECT ReportDate, " + getValueColumnName(header) + " FROM " + table + " WHERE Channel=? AND LocCode=?";
		return "SELECT TimeStamp, " + getValueColumnName(header) + ", Status FROM " + table;
	}

	/**
	 * Example: location "L1", parameter "P" and no qualifier gives table "L1P". Qualifier
	 * ReportDi_Open or ReportDi_Closed, in any case, gives "ReportDi". Any other qualifier is used
	 * as the table name itself.
	 */
	private static String getTableName(final TimeSeriesHeader header) {
		if (header.getQualifierCount() == 0)
			return header.getLocationId() + header.getParameterId();

		final String qualifier = header.getQualifierId(0);
		if (qualifier.equalsIgnoreCase("ReportDi_Open"))
			return "ReportDi";

		if (qualifier.equalsIgnoreCase("ReportDi_Closed"))
			return "ReportDi";

		return qualifier;
	}

	/**
	 * Pairs with getTableName: the two ReportDi qualifiers share one table and differ only in
	 * value column, MinutesOpen versus MinutesClosed.
	 */
	private static String getValueColumnName(final TimeSeriesHeader header) {
		if (header.getQualifierCount() == 0)
			return "Value";

		final String qualifier = header.getQualifierId(0);
		if (qualifier.equalsIgnoreCase("ReportDi_Open"))
			return "MinutesOpen";

		if (qualifier.equalsIgnoreCase("ReportDi_Closed"))
			return "MinutesClosed";

		return "ActualValue";
	}

	private void parse(final TimeSeriesHeader header) throws Exception {
		String sql = getSql(header);
		if (sql == null)
			return;

		// The header is set before any time or value so that each row is attributed to it.
		contentHandler.setNewTimeSeriesHeader(header);
		assert !contentHandler.isCurrentTimeSeriesHeaderForAllTimesRejected();
		if (log.isDebugEnabled())
			log.debug("Parse " + sql);


		final PreparedStatement statement = connection.prepareStatement(sql);
		try {
			final boolean digital = header.getQualifierCount() > 0;
			if (digital) {
				// These indexes match the two placeholders of the digital query; the non-digital
				// query has none.
				statement.setString(1, header.getParameterId());
				statement.setString(2, header.getLocationId());

				if (log.isDebugEnabled())
					log.debug("par=" + header.getParameterId() + " loc=" + header.getLocationId());
			}
			final ResultSet resultSet = statement.executeQuery();
			// The nested finally blocks close the result set and then the statement, even when
			// parsing throws.
			try {
				parseResultSet(resultSet);
			} finally {
				resultSet.close();
			}
		} finally {
			statement.close();
		}
	}

	private void parseResultSet(final ResultSet resultSet) throws SQLException, IOException {
		// Uses the fixed raw offset of the handler's default zone, so daylight saving is not
		// applied. With a zone one hour ahead, a read time of 12:00 is passed on as 11:00.
		final long timeZoneOffset = contentHandler.getDefaultTimeZone().getRawOffset();
		final ResultSetMetaData metaData = resultSet.getMetaData();
		final int type = metaData.getColumnType(2);
		// Only the non-digital query has a third column, Status.
		final boolean hasFlag = metaData.getColumnCount() == 3;
		// Boolean or bit columns become -1 for true and 0 for false.
		final boolean booleanColumn = type == Types.BOOLEAN || type == Types.BIT;

		while (resultSet.next()) {

			contentHandler.setTime(resultSet.getTimestamp(1).getTime() - timeZoneOffset);
			// Rows at rejected times skip flag and value entirely.
			if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected())
				continue;

			if (hasFlag) {
				int flag = resultSet.getInt(3);
				// A NULL status falls back to ORIGINAL_RELIABLE instead of being read as flag 0.
				if (resultSet.wasNull())
					contentHandler.setFlag(Flag.ORIGINAL_RELIABLE);
				else
					contentHandler.setFlag(flag);
			} else {
				contentHandler.setFlag(Flag.ORIGINAL_RELIABLE);
			}
			if (booleanColumn)
				contentHandler.setValue(resultSet.getBoolean(2) ? -1f : 0f);
			else
				contentHandler.setValue(resultSet.getFloat(2));
			// A NULL value is read as 0 and must become a missing value.
			if (resultSet.wasNull())
				contentHandler.setValue(Float.NaN);
			// Commits the time, flag and value as one event.
			contentHandler.applyCurrentFields();
		}
	}

}
