package com.belridex.kodo.impl.jdbc.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * DataSourceImpl hands out, pools, waits for and takes back connections.
 */
public class DataSourceImplTest
{
    private static DataSourceImpl newDataSource(int max)
        throws SQLException
    {
        DataSourceImpl ds = new DataSourceImpl();
        ds.setConnectionURL("jdbc:hsqldb:mem:pool");
        ds.setConnectionUserName("SA");
        ds.setConnectionPassword("");
        ds.setConnectionDriverName("org.hsqldb.jdbc.JDBCDriver");
        ds.setMaxPool(max);
        ds.setLoginTimeout(1);
        return ds;
    }

    @Test
    public void testPool()
        throws Exception
    {
        DataSourceImpl ds = newDataSource(2);
        final Connection c1 = ds.getConnection();
        Connection c2 = ds.getConnection();
        assertNotSame(c1, c2);

        // the pool is exhausted: wait, then give up
        long start = System.currentTimeMillis();
        try
        {
            ds.getConnection();
            fail();
        }
        catch (SQLException se)
        {
            assertEquals("No connection became available within 1 seconds.",
                se.getMessage());
        }
        assertTrue(System.currentTimeMillis() - start >= 900);

        // a connection closed while waiting is handed on, still open
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(200);
                    c1.close();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        assertSame(c1, ds.getConnection());
        assertFalse(c1.isClosed());

        // another user's request replaces a pooled connection
        c2.createStatement().execute("CREATE USER OTHER PASSWORD ''");
        c2.close();
        Connection c3 = ds.getConnection("OTHER", "");
        assertTrue(c2.isClosed());
        assertEquals("OTHER", ((ConnectionImpl) c3).getUserName());
        c1.close();
        c3.close();
        assertFalse(c3.isClosed());
    }

    @Test
    public void testAutoReturnAndUnpooled()
        throws Exception
    {
        // a connection kept past the auto return timeout is taken back
        DataSourceImpl ds = newDataSource(1);
        ds.setAutoReturnTimeout(0);
        Connection c1 = ds.getConnection();
        Thread.sleep(10);
        assertSame(c1, ds.getConnection());

        // below one, every request gets a new connection, closed for real
        ds = newDataSource(0);
        c1 = ds.getConnection();
        Connection c2 = ds.getConnection();
        assertNotSame(c1, c2);
        c1.close();
        assertTrue(c1.isClosed());
    }
}
