// Stand-in for the host's MS Access data source: opens an .mdb file through the UCanAccess JDBC driver.
package nl.ixvodex.fews.system.data.jdbc.msaccess;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import nl.ixvodex.util.sql.ExtendedDataSource;

public final class MsAccessExtendedDataSource implements ExtendedDataSource {
    private final File mdb;
    private Connection connection = null;

    private MsAccessExtendedDataSource(File mdb) {
        this.mdb = mdb;
    }

    @Override
    public Connection getConnection() throws SQLException {
        if (connection == null) connection = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";memory=true");
        return connection;
    }

    @Override
    public void close() throws SQLException {
        if (connection != null) connection.close();
        connection = null;
    }

    public static final class Builder {
        private File mdb = null;

        public Builder setMdb(File mdb) {
            this.mdb = mdb;
            return this;
        }

        public MsAccessExtendedDataSource create() {
            return new MsAccessExtendedDataSource(mdb);
        }
    }
}
