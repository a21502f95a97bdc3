package com.belridex.kodo.impl.jdbc.datasource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.sql.DataSource;

import serp.util.Localizer;

/**
 * Trivial pooling {@link DataSource}. Configure with a database URL,
 * connection properties, JDBC driver class name, and min and max pool
 * size. Thereafter, usual vendor-specific parameters such as login timeout,
 * and log writer can be set.
 *
 */
public class DataSourceImpl
    implements DataSource
{
    private static Localizer _loc = Localizer.forPackage(DataSourceImpl.class);

    private Map _taken = new WeakHashMap();
    private Set _connPool = new HashSet();

    private PrintWriter _out = null;

    private String _url = null;
    private String _user = null;
    private String _pass = null;
    private String _driver = null;
    private int _minPool = 1;
    private int _maxPool = 1;
    private int _timeout = 30;
    private int _autoReturn = 30;

    /**
     * Return the configured JDBC user name to use for connections.
     */
    public String getConnectionUserName ()
    {
        return _user;
    }

    /**
     * Set the JDBC user name to use for connections.
     */
    public void setConnectionUserName (String val)
    {
        _user = val;
    }

    /**
     * Set the JDBC password to use for connections.
     */
    public void setConnectionPassword (String val)
    {
        _pass = val;
    }

    /**
     * Return the database URL.
     */
    public String getConnectionURL ()
    {
        return _url;
    }

    /**
     * Set the database URL.
     */
    public void setConnectionURL (String val)
    {
        _url = val;
    }

    /**
     * Return the name of the JDBC driver class.
     */
    public String getConnectionDriverName ()
    {
        return _driver;
    }

    /**
     * Set the name of the JDBC driver class to use.
     */
    public void setConnectionDriverName (String val)
    {
        _driver = val;
    }

    /**
     * Return the max number of connections to allow at once.
     */
    public int getMaxPool ()
    {
        return _maxPool;
    }

    /**
     * Set the max number of connections to allow at once. The default is 1.
     * Note that if this property is less than one, this datasource will
     * return a new unpooled connection on every get connection request.
     */
    public void setMaxPool (int val)
    {
        _maxPool = val;
    }

    /**
     * Return the minimum number of connections to create. The default is 1.
     */
    public int getMinPool ()
    {
        return _minPool;
    }

    /**
     * Set the minimum number of connections to create. The default is 1.
     */
    public void setMinPool (int val)
    {
        _minPool = val;
    }

    public PrintWriter getLogWriter ()
        throws SQLException
    {
        return _out;
    }

    public void setLogWriter (PrintWriter out)
        throws SQLException
    {
        _out = out;
    }

    /**
     * Return the amount of time to wait for available connection.
     */
    public int getLoginTimeout ()
        throws SQLException
    {
        return _timeout;
    }

    /**
     * Set the amount of time to wait for available connection. This
     * property is only used when the max connection pool is at least 1.
     */
    public void setLoginTimeout (int timeout)
        throws SQLException
    {
        _timeout = timeout;
    }

    /**
     * Return the automatic connection return timeout. The default is
     * 30 seconds.
     */
    public int getAutoReturnTimeout ()
    {
        return _autoReturn;
    }

    /**
     * Set the automatic connection return timeout in seconds. Connections
     * taken for longer than this are returned to the pool. This property
     * is only used when the max connection pool is at least 1.
     */
    public void setAutoReturnTimeout (int seconds)
    {
        _autoReturn = seconds;
    }


    public java.util.logging.Logger getParentLogger ()
        throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException ();
    }

    public Object unwrap (Class iface)
        throws SQLException
    {
        if (iface.isInstance (this))
            return this;
        throw new SQLException (iface.getName ());
    }

    public boolean isWrapperFor (Class iface)
    {
        return iface.isInstance (this);
    }

    /**
     * Return the first available cached connection, or create a new one.
     */
    public Connection getConnection ()
        throws SQLException
    {
        return getConnection (_user, _pass);
    }

    /**
     * Return the first available cached connection that matches the given
     * user and password, or create a new one.
     */
    public synchronized Connection getConnection (String user, String pass)
        throws SQLException
    {
        // load the jdbc driver
        if (getConnectionDriverName () != null)
        {
            try
            {
                Class.forName (getConnectionDriverName (), true, 
                    Thread.currentThread ().getContextClassLoader ());
            }
            catch (ClassNotFoundException cnfe)
            {
                throw new SQLException(cnfe.getClass().getName()
                    + ": " + cnfe.getMessage());
            }
        }

        // if the max pool is less than 1, return a new unpooled connection
        if (_maxPool < 1)
            return new ConnectionImpl (_url, user, pass, this);

        // fill pool
        while (_taken.size () + _connPool.size () < _minPool)
            _connPool.add (new ConnectionImpl (_url, user, pass, this));

        // try to get a connection before we start waiting. aborts if we hit
        // the max number
        Connection conn = findConnection (user, pass);
        if (conn != null)
            return conn;

        // wait up to t seconds for an available slot
        long now = System.currentTimeMillis ();
        long end = now + (_timeout * 1000L);
        while (now < end)
        {
            try
            {
                wait (end - now);
            }
            catch (InterruptedException ie)
            {
            }
            conn = findConnection (user, pass);
            if (conn != null)
                return conn;
            now = System.currentTimeMillis ();
        }
        throw new SQLException (_loc.get ("timeout", new Integer (_timeout)));
    }

    /**
     * Drop collected, timed-out and closed connections from the taken map
     * and closed connections from the pool.
     */
    private void clean ()
        throws SQLException
    {
        long now = System.currentTimeMillis ();
        Map.Entry entry;
        ConnectionImpl c;

        for (Iterator it = _taken.entrySet ().iterator (); it.hasNext ();)
        {
            entry = (Map.Entry) it.next ();
            c = (ConnectionImpl) entry.getKey ();

            // check for gc
            if (c == null)
            {
                it.remove ();
                continue;
            }

            // check for connection left out
            if (((Number) entry.getValue ()).longValue () +
                (_autoReturn * 1000L) < now)
            {
                it.remove ();
                close (c, false);
                continue;
            }

            // check for closed
            if (c.isClosed ())
                it.remove ();
        }

        for (Iterator it = _connPool.iterator (); it.hasNext ();)
        {
            c = (ConnectionImpl) it.next ();
            if (c != null && c.isClosed ())
                it.remove ();
        }
    }

    /**
     * Find an appropriate connection.
     */
    private ConnectionImpl findConnection (String user, String pass)
        throws SQLException
    {
        clean ();

        // check for max taken
        if (_taken.size () >= _maxPool)
            return null;

        // find one that matches user and pass
        ConnectionImpl conn = null;
        for (Iterator i = _connPool.iterator (); i.hasNext ();)
        {
            conn = (ConnectionImpl) i.next ();

            if (equal (conn.getUserName (), user)
                && equal (conn.getPassword (), pass))
            {
                i.remove ();
                _taken.put (conn, new Long (System.currentTimeMillis ()));
                return conn;
            }
        }

        // otherwise make a new one
        conn = null;
        if (_taken.size () + _connPool.size () < _maxPool)
            conn = new ConnectionImpl (_url, user, pass, this);

        // otherwise remove one and make a new one
        if (conn == null && _connPool.size () > 0)
        {
            Iterator itr = _connPool.iterator ();
            ((ConnectionImpl) itr.next ()).disconnect ();
            itr.remove ();
            conn = new ConnectionImpl (_url, user, pass, this);
        }

        if (conn != null)
            _taken.put (conn, new Long (System.currentTimeMillis ()));
        return conn;
    }

    private boolean equal (String s1, String s2)
    {
        if (s1 == null)
            return (s2 == null);
        return s1.equals (s2);
    }

    /**
     * Return the given connection; this is called by {@link ConnectionImpl}.
     */
    synchronized void close (ConnectionImpl conn)
    {
        close (conn, true);
    }

    /**
     * Do the work of {@link #close (ConnectionImpl)} .
     */
    private void close (ConnectionImpl conn, boolean remove)
    {
        try
        {
            if (remove)
                _taken.remove (conn);
    
            if (conn != null && !conn.isClosed ())
            {
                if (_taken.size () + _connPool.size () < _maxPool)
                    _connPool.add (conn);
                else
                    conn.disconnect ();
            }
        }
        catch (SQLException sql)
        {
        }
        finally
        {
            notifyAll ();
        }
    }
}
