/*
 * Wraps a JDBC connection obtained from DriverManager and passes most Connection calls straight
 * through to it. Logging happens at two points. The prepare and call methods write their SQL to
 * the writer before delegating. The createStatement methods wrap their result in a dynamic proxy
 * that writes the first String argument of any method whose name begins with "execute". A
 * statement created while no writer is set is returned unwrapped, so setting a writer later never
 * logs its SQL. close either hands the connection to the pool or disconnects, so isClosed stays
 * false after close on a pooled connection.
 */
package com.belridex.kodo.impl.jdbc.datasource;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A {@link Connection} to a database URL, wrapping the driver's own
 * connection. An unpooled connection is closed by {@link #close}; a
 * pooled one is handed back to its {@link DataSourceImpl} instead, and is
 * only really closed by {@link #disconnect}. With a log writer set, the
 * SQL run through this connection is written to it.
 *
 */
public class ConnectionImpl
    implements Connection
{
    /**
     * The driver's connection; every delegating method goes through it, and only disconnect closes
     * it.
     */
    private final Connection _conn;
    /**
     * Stored exactly as passed to the constructor, possibly null, rather than read back from the
     * driver.
     */
    private final String _user;
    private final String _pass;
    /**
     * Null for an unpooled connection; close tests this to choose between returning to the pool
     * and disconnecting.
     */
    private final DataSourceImpl _ds;
    /**
     * Not final, so setLogWriter can swap it at any time; log reads it on every call, while
     * logging reads it only when a statement is created.
     */
    private PrintWriter _out = null;

    /**
     * Open an unpooled connection.
     */
    public ConnectionImpl (String url, String user, String pass)
        throws SQLException
    {
        // A null pool makes close disconnect the driver connection instead of returning it.
        this (url, user, pass, null);
    }

    /**
     * Open a connection that {@link #close} returns to the given pool.
     */
    ConnectionImpl (String url, String user, String pass, DataSourceImpl ds)
        throws SQLException
    {
        // DriverManager picks the driver from the URL; if it throws, the exception propagates and
        // no wrapper exists to close.
        _conn = DriverManager.getConnection (url, user, pass);
        _user = user;
        _pass = pass;
        _ds = ds;
        // A pooled connection starts with the pool's writer as it is at this moment; afterwards
        // only setLogWriter here changes it.
        if (ds != null)
            _out = ds.getLogWriter ();
    }

    /**
     * Return the user name this connection was opened with.
     */
    public String getUserName ()
    {
        return _user;
    }

    /**
     * Return the password this connection was opened with.
     */
    public String getPassword ()
    {
        return _pass;
    }

    /**
     * Set the writer to log SQL to, or null for none.
     */
    public void setLogWriter (PrintWriter out)
    {
        _out = out;
    }

    /**
     * Really close the database connection.
     */
    public void disconnect ()
        throws SQLException
    {
        // Bypasses the pool entirely, so calling it on a pooled connection closes it while the
        // pool may still hold it.
        _conn.close ();
    }

    /**
     * Return this connection to its pool, or disconnect if it has none.
     */
    public void close ()
        throws SQLException
    {
        // With a pool, the driver connection stays open and the pool gets this wrapper back;
        // without one, close and disconnect do the same thing.
        if (_ds != null)
            _ds.close (this);
        else
            disconnect ();
    }

    /**
     * True only once the database connection is really closed.
     */
    public boolean isClosed ()
        throws SQLException
    {
        // Reports the driver connection's state, so a pooled connection returned by close still
        // answers false here.
        return _conn.isClosed ();
    }

    /**
     * Does nothing when no writer is set, and flushes after each statement so logged SQL shows up
     * at once.
     */
    private void log (String sql)
    {
        if (_out != null)
        {
            _out.println (sql);
            _out.flush ();
        }
    }

    /**
     * Wrap the given statement so that the SQL it runs is logged, if
     * there is a log writer.
     */
    private Statement logging (final Statement stmnt)
    {
        // Without a writer the driver's statement is returned as is, with no proxy cost.
        if (_out == null)
            return stmnt;

        // The proxy implements only Statement, so callers cannot cast it to a driver-specific
        // statement type; it is defined in this class's loader.
        return (Statement) Proxy.newProxyInstance (getClass ().getClassLoader (),
            new Class[] { Statement.class }, new InvocationHandler ()
            {
                public Object invoke (Object proxy, Method m, Object[] args)
                    throws Throwable
                {
                    // Matches execute, executeQuery, executeUpdate and any other execute-prefixed
                    // method taking SQL first; executeBatch takes no arguments, so args is null
                    // and nothing is logged, and addBatch(String) does not match the prefix.
                    if (m.getName ().startsWith ("execute") && args != null
                        && args.length > 0 && args[0] instanceof String)
                        log ((String) args[0]);
                    try
                    {
                        // Logging happens before the call, so SQL that then fails on the driver is
                        // still written.
                        return m.invoke (stmnt, args);
                    }
                    catch (InvocationTargetException ite)
                    {
                        // Rethrows the driver's own exception, such as an SQLException, rather
                        // than the reflection wrapper, so callers catch the same types they would
                        // without the proxy.
                        throw ite.getTargetException ();
                    }
                }
            });
    }

    public Statement createStatement ()
        throws SQLException
    {
        return logging (_conn.createStatement ());
    }

    public Statement createStatement (int type, int concur)
        throws SQLException
    {
        return logging (_conn.createStatement (type, concur));
    }

    public Statement createStatement (int type, int concur, int hold)
        throws SQLException
    {
        return logging (_conn.createStatement (type, concur, hold));
    }

    public PreparedStatement prepareStatement (String sql)
        throws SQLException
    {
        // SQL is logged once here at prepare time, not on each execution, and bound parameter
        // values never appear in the log.
        log (sql);
        return _conn.prepareStatement (sql);
    }

    public PreparedStatement prepareStatement (String sql, int type,
        int concur)
        throws SQLException
    {
        // Same as the one-argument form; the extra result-set settings are not logged.
        log (sql);
        return _conn.prepareStatement (sql, type, concur);
    }

    public PreparedStatement prepareStatement (String sql, int type,
        int concur, int hold)
        throws SQLException
    {
        log (sql);
        return _conn.prepareStatement (sql, type, concur, hold);
    }

    /**
     * The generated-keys flag is passed to the driver but not logged.
     */
    public PreparedStatement prepareStatement (String sql, int keys)
        throws SQLException
    {
        log (sql);
        return _conn.prepareStatement (sql, keys);
    }

    public PreparedStatement prepareStatement (String sql, int[] cols)
        throws SQLException
    {
        log (sql);
        return _conn.prepareStatement (sql, cols);
    }

    public PreparedStatement prepareStatement (String sql, String[] cols)
        throws SQLException
    {
        log (sql);
        return _conn.prepareStatement (sql, cols);
    }

    public CallableStatement prepareCall (String sql)
        throws SQLException
    {
        // Callable statements are logged the same way, only when prepared.
        log (sql);
        return _conn.prepareCall (sql);
    }

    public CallableStatement prepareCall (String sql, int type, int concur)
        throws SQLException
    {
        log (sql);
        return _conn.prepareCall (sql, type, concur);
    }

    public CallableStatement prepareCall (String sql, int type, int concur,
        int hold)
        throws SQLException
    {
        log (sql);
        return _conn.prepareCall (sql, type, concur, hold);
    }

    public String nativeSQL (String sql)
        throws SQLException
    {
        // Only translates the SQL and runs nothing, so nothing is logged.
        return _conn.nativeSQL (sql);
    }

    public void setAutoCommit (boolean auto)
        throws SQLException
    {
        // Changed directly on the driver connection, so a pooled connection keeps this setting
        // when returned unless the pool resets it.
        _conn.setAutoCommit (auto);
    }

    public boolean getAutoCommit ()
        throws SQLException
    {
        return _conn.getAutoCommit ();
    }

    public void commit ()
        throws SQLException
    {
        _conn.commit ();
    }

    public void rollback ()
        throws SQLException
    {
        // Runs on the driver connection with no logging; commits and rollbacks never reach the
        // writer.
        _conn.rollback ();
    }

    public void rollback (Savepoint save)
        throws SQLException
    {
        _conn.rollback (save);
    }

    public DatabaseMetaData getMetaData ()
        throws SQLException
    {
        return _conn.getMetaData ();
    }

    public void setReadOnly (boolean ro)
        throws SQLException
    {
        _conn.setReadOnly (ro);
    }

    public boolean isReadOnly ()
        throws SQLException
    {
        return _conn.isReadOnly ();
    }

    public void setCatalog (String catalog)
        throws SQLException
    {
        _conn.setCatalog (catalog);
    }

    public String getCatalog ()
        throws SQLException
    {
        return _conn.getCatalog ();
    }

    public void setTransactionIsolation (int level)
        throws SQLException
    {
        _conn.setTransactionIsolation (level);
    }

    public int getTransactionIsolation ()
        throws SQLException
    {
        return _conn.getTransactionIsolation ();
    }

    public SQLWarning getWarnings ()
        throws SQLException
    {
        return _conn.getWarnings ();
    }

    public void clearWarnings ()
        throws SQLException
    {
        _conn.clearWarnings ();
    }

    public Map getTypeMap ()
        throws SQLException
    {
        return _conn.getTypeMap ();
    }

    public void setTypeMap (Map map)
        throws SQLException
    {
        _conn.setTypeMap (map);
    }

    public void setHoldability (int hold)
        throws SQLException
    {
        _conn.setHoldability (hold);
    }

    public int getHoldability ()
        throws SQLException
    {
        return _conn.getHoldability ();
    }

    public Savepoint setSavepoint ()
        throws SQLException
    {
        return _conn.setSavepoint ();
    }

    public Savepoint setSavepoint (String name)
        throws SQLException
    {
        return _conn.setSavepoint (name);
    }

    public void releaseSavepoint (Savepoint save)
        throws SQLException
    {
        _conn.releaseSavepoint (save);
    }

    public Clob createClob ()
        throws SQLException
    {
        return _conn.createClob ();
    }

    public Blob createBlob ()
        throws SQLException
    {
        return _conn.createBlob ();
    }

    public NClob createNClob ()
        throws SQLException
    {
        return _conn.createNClob ();
    }

    public SQLXML createSQLXML ()
        throws SQLException
    {
        return _conn.createSQLXML ();
    }

    public boolean isValid (int timeout)
        throws SQLException
    {
        return _conn.isValid (timeout);
    }

    public void setClientInfo (String name, String value)
        throws SQLClientInfoException
    {
        // Declared to throw only SQLClientInfoException, matching the Connection interface.
        _conn.setClientInfo (name, value);
    }

    public void setClientInfo (Properties props)
        throws SQLClientInfoException
    {
        _conn.setClientInfo (props);
    }

    public String getClientInfo (String name)
        throws SQLException
    {
        return _conn.getClientInfo (name);
    }

    public Properties getClientInfo ()
        throws SQLException
    {
        return _conn.getClientInfo ();
    }

    public Array createArrayOf (String type, Object[] elems)
        throws SQLException
    {
        return _conn.createArrayOf (type, elems);
    }

    public Struct createStruct (String type, Object[] attrs)
        throws SQLException
    {
        return _conn.createStruct (type, attrs);
    }

    public void setSchema (String schema)
        throws SQLException
    {
        _conn.setSchema (schema);
    }

    public String getSchema ()
        throws SQLException
    {
        return _conn.getSchema ();
    }

    public void abort (Executor exec)
        throws SQLException
    {
        // Acts on the driver connection directly and never notifies the pool.
        _conn.abort (exec);
    }

    public void setNetworkTimeout (Executor exec, int millis)
        throws SQLException
    {
        _conn.setNetworkTimeout (exec, millis);
    }

    public int getNetworkTimeout ()
        throws SQLException
    {
        return _conn.getNetworkTimeout ();
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        // Checking this first means unwrap(Connection.class) yields the wrapper, so close on the
        // result stays pool-aware; any other interface is resolved by the driver.
        if (iface.isInstance (this))
            return this;
        return _conn.unwrap (iface);
    }

    public boolean isWrapperFor (Class iface)
        throws SQLException
    {
        // Matches unwrap: true for anything this wrapper implements, otherwise whatever the driver
        // reports.
        return iface.isInstance (this) || _conn.isWrapperFor (iface);
    }
}
