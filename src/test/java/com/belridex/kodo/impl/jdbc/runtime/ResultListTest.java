/*
 * Runs ResultListFactory over a five-row HSQLDB table and checks which list type it returns for a
 * scrollable and for a forward-only statement. Each list must yield the numbers 1 to 5 with a null
 * in third place. The tests also check when each list type closes its statement. Every test builds
 * its list through newList and ends with assertClosed, which closes the list and checks that reads
 * are then refused.
 */
package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.conf.SimpleConfiguration;
import com.belridex.kodo.runtime.ResultList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalUserException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * ResultListFactory picks a lazy list for scrollable result sets and a
 * forward-reading one otherwise; both free the statement when all rows are
 * read or on close, and refuse use once closed.
 */
public class ResultListTest
{
    /**
     * One in-memory connection serves all tests; createRows makes the table on it once.
     */
    private static Connection _conn;

    @BeforeClass
    public static void createRows()
        throws SQLException
    {
        _conn = DriverManager.getConnection("jdbc:hsqldb:mem:lists", "SA", "");
        Statement stmnt = _conn.createStatement();
        stmnt.execute("CREATE TABLE NUMS (N INTEGER)");
        for (int i = 1; i <= 5; i++)
            stmnt.execute("INSERT INTO NUMS VALUES (" + i + ")");
    }

    /**
     * Create a list of the numbers 1 to 5 in order, 3 giving null.
     */
    private static ResultList newList(Statement stmnt, int threshold)
        throws SQLException
    {
        SimpleConfiguration conf = new SimpleConfiguration(false);
        conf.setDefaultFetchThreshold(threshold);
        conf.setDefaultFetchBatchSize(2);
        ResultSet rs = stmnt.executeQuery("SELECT N FROM NUMS ORDER BY N");
        // Nulls from the provider must stay in place as elements and not end the list; NUMS
        // expects one at index 2.
        return ResultListFactory.createResultList(conf, rs,
            new DefaultResultObjectProvider(stmnt)
            {
                public Object getResultObject(ResultSet rs)
                    throws SQLException
                {
                    return (rs.getInt(1) == 3) ? null
                        : new Integer(rs.getInt(1));
                }
            });
    }

    private static final List NUMS = Arrays.asList(new Object[]{
        new Integer(1), new Integer(2), null, new Integer(4),
        new Integer(5) });

    @Test
    public void testLazy()
        throws SQLException
    {
        Statement stmnt = _conn.createStatement
            (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // A scroll-insensitive statement makes the factory choose the lazy list; size gives 5 and
        // get(3) gives 4 (index 3 of 1, 2, null, 4, 5) while the statement is still open.
        ResultList list = newList(stmnt, 2);
        assertTrue(list instanceof LazyResultList);
        assertEquals(5, list.size());
        assertEquals(new Integer(4), list.get(3));
        assertFalse(stmnt.isClosed());
        // Copying reads every row, and once the last row is read the statement is closed.
        assertEquals(NUMS, new ArrayList(list));
        assertTrue(stmnt.isClosed());
        assertClosed(list);

        // in weak mode the result set stays open until the list is closed
        stmnt = _conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);
        list = newList(stmnt, 2);
        ((LazyResultList) list).useWeakMap();
        assertEquals(NUMS, new ArrayList(list));
        assertFalse(stmnt.isClosed());
        assertClosed(list);
        assertTrue(stmnt.isClosed());
    }

    /**
     * A forward-only result set is read to its end at once.
     */
    @Test
    public void testForwardOnly()
        throws SQLException
    {
        Statement stmnt = _conn.createStatement();
        ResultList list = newList(stmnt, 2);
        // A default statement is forward-only, so the factory returns the list that reads every
        // row at once and has already closed the statement before any element is asked for.
        assertTrue(list instanceof JDBC1ResultList);
        assertTrue(stmnt.isClosed());
        assertEquals(NUMS, new ArrayList(list));
        // The iterator is taken before the list is closed; after close it reports no more
        // elements, though only one was read.
        Iterator itr = list.iterator();
        assertEquals(new Integer(1), itr.next());
        assertClosed(list);
        assertFalse(itr.hasNext());
    }

    /**
     * Closes the list, then checks that get fails with the exact closed-list message; each test
     * ends by calling it.
     */
    private static void assertClosed(ResultList list)
    {
        list.close();
        assertTrue(list.isClosed());
        try
        {
            list.get(0);
            fail();
        }
        catch (JDOFatalUserException jfue)
        {
            assertEquals("The result list has been closed.",
                jfue.getMessage());
        }
    }
}
