// Stand-in for the host's Firebird data source: opens an .fdb file through the Jaybird JDBC driver (embedded). Neither
// Jaybird nor a Firebird engine is part of this build (no job needs one), so here the connection is refused.
package nl.ixvodex.fews.system.data.jdbc.firebird;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import nl.ixvodex.util.sql.ExtendedDataSource;

public final class FirebirdExtendedDataSource implements ExtendedDataSource {
    private final File fdb;
    private Connection connection = null;

    private FirebirdExtendedDataSource(File fdb) {
        this.fdb = fdb;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (connection == null) connection = DriverManager.getConnection("jdbc:firebirdsql:embedded:" + fdb.getAbsolutePath(), "SYSDBA", "");
        return connection;
    }

    @Override
    public void close() throws SQLException {
        if (connection != null) connection.close();
        connection = null;
    }

    public static final class Builder {
        private File fdb = null;

        public Builder setFdb(File fdb) {
            this.fdb = fdb;
            return this;
        }

        public FirebirdExtendedDataSource create() {
            return new FirebirdExtendedDataSource(fdb);
        }
    }
}
