// Stand-in for the host library's SqlUtils.
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class SqlUtils {
    private SqlUtils() {
    }

    /**
     * True when the database has a table or view of that name, ignoring case.
     */
    public static boolean tableOrViewExists(Connection connection, String name) throws SQLException {
        try (ResultSet tables = connection.getMetaData().getTables(null, null, null, new String[]{"TABLE", "VIEW"})) {
            while (tables.next()) {
                if (name.equalsIgnoreCase(tables.getString("TABLE_NAME"))) return true;
            }
        }
        return false;
    }
}
