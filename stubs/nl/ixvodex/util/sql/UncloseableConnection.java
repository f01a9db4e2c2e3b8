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
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException {
        return connection.prepareStatement(a0);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException {
        return connection.prepareCall(a0);
    }

    @Override
    public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException {
        return connection.nativeSQL(a0);
    }

    @Override
    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        connection.setAutoCommit(a0);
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
    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        connection.setReadOnly(a0);
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        return connection.isReadOnly();
    }

    @Override
    public void setCatalog(java.lang.String a0) throws java.sql.SQLException {
        connection.setCatalog(a0);
    }

    @Override
    public java.lang.String getCatalog() throws java.sql.SQLException {
        return connection.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        connection.setTransactionIsolation(a0);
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
    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return connection.createStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return connection.prepareStatement(a0, a1, a2);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return connection.prepareCall(a0, a1, a2);
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return connection.getTypeMap();
    }

    @Override
    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException {
        connection.setTypeMap(a0);
    }

    @Override
    public void setHoldability(int a0) throws java.sql.SQLException {
        connection.setHoldability(a0);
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
    public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException {
        return connection.setSavepoint(a0);
    }

    @Override
    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        connection.rollback(a0);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        connection.releaseSavepoint(a0);
    }

    @Override
    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return connection.createStatement(a0, a1, a2);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return connection.prepareStatement(a0, a1, a2, a3);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return connection.prepareCall(a0, a1, a2, a3);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException {
        return connection.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return connection.prepareStatement(a0, a1);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return connection.prepareStatement(a0, a1);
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
    public boolean isValid(int a0) throws java.sql.SQLException {
        return connection.isValid(a0);
    }

    @Override
    public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException {
        connection.setClientInfo(a0, a1);
    }

    @Override
    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        connection.setClientInfo(a0);
    }

    @Override
    public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException {
        return connection.getClientInfo(a0);
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return connection.getClientInfo();
    }

    @Override
    public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return connection.createArrayOf(a0, a1);
    }

    @Override
    public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return connection.createStruct(a0, a1);
    }

    @Override
    public void setSchema(java.lang.String a0) throws java.sql.SQLException {
        connection.setSchema(a0);
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        return connection.getSchema();
    }

    @Override
    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        connection.abort(a0);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        connection.setNetworkTimeout(a0, a1);
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return connection.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return connection.unwrap(a0);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return connection.isWrapperFor(a0);
    }
}
