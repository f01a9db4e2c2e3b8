// Stand-in for the host library's closable JDBC data source.
package nl.ixvodex.util.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ExtendedDataSource extends AutoCloseable {
    Connection getConnection() throws SQLException;

    @Override
    void close() throws SQLException;
}
