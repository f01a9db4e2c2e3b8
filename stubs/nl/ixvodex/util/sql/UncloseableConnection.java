// Stand-in for the host library's connection wrapper whose close() leaves the wrapped connection open.
package nl.ixvodex.util.sql;

public class UncloseableConnection implements java.sql.Connection {
    private final java.sql.Connection connection;

    public UncloseableConnection(java.sql.Connection connection) {
        this.connection = connection;
    }

    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return connection.createStatement();
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql) throws java.sql.SQLException {
        return connection.prepareStatement(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql) throws java.sql.SQLException {
        return connection.prepareCall(sql);
    }

    @Override
    public java.lang.String nativeSQL(java.lang.String sql) throws java.sql.SQLException {
        return connection.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
        connection.setAutoCommit(autoCommit);
    }

    @Override
    public boolean getAutoCommit() throws java.sql.SQLException {
        return connection.getAutoCommit();
    }

    @Override
    public void commit() throws java.sql.SQLException {
        connection.commit();
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        connection.rollback();
    }

    @Override
    public void close() throws java.sql.SQLException {
        // the wrapped connection stays open
    }

    @Override
    public boolean isClosed() throws java.sql.SQLException {
        return connection.isClosed();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return connection.getMetaData();
    }

    @Override
    public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
        connection.setReadOnly(readOnly);
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(java.lang.String catalog) throws java.sql.SQLException {
        connection.setCatalog(catalog);
    }

    @Override
    public java.lang.String getCatalog() throws java.sql.SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int level) throws java.sql.SQLException {
        connection.setTransactionIsolation(level);
    }

    @Override
    public int getTransactionIsolation() throws java.sql.SQLException {
        return connection.getTransactionIsolation();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        connection.clearWarnings();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return connection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        connection.setTypeMap(map);
    }

    @Override
    public void setHoldability(int holdability) throws java.sql.SQLException {
        connection.setHoldability(holdability);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return connection.getHoldability();
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return connection.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(java.lang.String name) throws java.sql.SQLException {
        return connection.setSavepoint(name);
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        connection.rollback(savepoint);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        connection.releaseSavepoint(savepoint);
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return connection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
        return connection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
        return connection.prepareStatement(sql, columnNames);
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        return connection.createClob();
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return connection.createBlob();
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return connection.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return connection.createSQLXML();
    }

    @Override
    public boolean isValid(int timeout) throws java.sql.SQLException {
        return connection.isValid(timeout);
    }

    @Override
    public void setClientInfo(java.lang.String name, java.lang.String value) throws java.sql.SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    @Override
    public java.lang.String getClientInfo(java.lang.String name) throws java.sql.SQLException {
        return connection.getClientInfo(name);
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return connection.getClientInfo();
    }

    @Override
    public java.sql.Array createArrayOf(java.lang.String typeName, java.lang.Object[] elements) throws java.sql.SQLException {
        return connection.createArrayOf(typeName, elements);
    }

    @Override
    public java.sql.Struct createStruct(java.lang.String typeName, java.lang.Object[] attributes) throws java.sql.SQLException {
        return connection.createStruct(typeName, attributes);
    }

    @Override
    public void setSchema(java.lang.String schema) throws java.sql.SQLException {
        connection.setSchema(schema);
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
        connection.abort(executor);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
        connection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        return connection.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return connection.isWrapperFor(iface);
    }
}
