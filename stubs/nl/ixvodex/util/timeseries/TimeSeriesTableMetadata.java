// Stand-in for the host library's TimeSeriesTableMetadata: the layout of a time series table (a CSV text or a
// database table) as the import configures it, one entry per column in each array.
package nl.ixvodex.util.timeseries;

import nl.ixvodex.util.ConfigFile;
import nl.ixvodex.util.function.Supplier;

public final class TimeSeriesTableMetadata {
    public enum ColumnType {
        DATE_TIME, VALUE
    }

    private final String tableName;
    private final ColumnType[] columnTypes;
    private final String[] columnNames;
    private final String[] dateTimeFormats;
    private final String[] locationIds;
    private final String[] parameterIds;
    private final String[] units;

    /**
     * Only the table name and the column types, names, date-time patterns, location ids, parameter ids and units
     * are read by the project's code; the other column settings are accepted and not kept.
     */
    public TimeSeriesTableMetadata(String tableName, ColumnType[] columnTypes, String[] columnNames, String[] dateTimeFormats,
                                   String[] locationIds, String[] parameterIds, String[][] qualifierIds, String[] units,
                                   Supplier[] suppliers, int[] ints1, int[] ints2, String[] strings1, String[] strings2,
                                   String[] strings3, boolean[] booleans1, boolean[] booleans2, boolean[] booleans3,
                                   boolean[] booleans4, String[] strings4, String[] strings5, boolean flag, ConfigFile configFile) {
        this.tableName = tableName;
        this.columnTypes = columnTypes;
        this.columnNames = columnNames;
        this.dateTimeFormats = dateTimeFormats;
        this.locationIds = locationIds;
        this.parameterIds = parameterIds;
        this.units = units;
    }

    public String getTableName() {
        return tableName;
    }

    public ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public String[] getDateTimeFormats() {
        return dateTimeFormats;
    }

    public String[] getLocationIds() {
        return locationIds;
    }

    public String[] getParameterIds() {
        return parameterIds;
    }

    public String[] getUnits() {
        return units;
    }
}
