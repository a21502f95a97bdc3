package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.runtime.ClosurePoint;
import com.belridex.kodo.runtime.ResultList;
import com.belridex.kodo.runtime.ResultListIterator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;

import serp.util.Localizer;

/**
 * {@link ResultList} for result sets that can only be read forward, as
 * JDBC 1 drivers give them. Rows are read in order as far as they are
 * asked for and kept; {@link #size} reads to the end. The result set is
 * freed through the {@link ResultObjectProvider} once its last row is
 * read, or on {@link #close}.
 *
 */
public class JDBC1ResultList
    extends AbstractList
    implements ResultList
{
    private static final Localizer _loc = Localizer.forPackage
        (JDBC1ResultList.class);

    private final ResultObjectProvider _rop;
    private final List _rows = new ArrayList ();
    private ResultSet _rs;
    private ClosurePoint _closed = null;

    public JDBC1ResultList (ResultSet rs, ResultObjectProvider rop)
    {
        _rs = rs;
        _rop = rop;
    }

    public Object get (int index)
    {
        checkClosed ();
        readTo (index);
        if (index < 0 || index >= _rows.size ())
            throw new IndexOutOfBoundsException (String.valueOf (index));
        return _rows.get (index);
    }

    public int size ()
    {
        checkClosed ();
        readTo (Integer.MAX_VALUE);
        return _rows.size ();
    }

    /**
     * Read rows until the given index is loaded or the rows run out.
     */
    private synchronized void readTo (int index)
    {
        try {
            while (_rs != null && _rows.size () <= index) {
                if (!_rs.next ()) {
                    free ();
                    break;
                }
                _rows.add (_rop.getResultObject (_rs));
            }
        } catch (SQLException se) {
            throw SQLExceptions.throwDataStore (se);
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new JDOFatalDataStoreException (e.toString (), e);
        }
    }

    private void free ()
    {
        if (_rs == null)
            return;
        try {
            _rop.free (_rs);
        } catch (Exception e) {
            throw new JDOFatalDataStoreException (e.toString (), e);
        } finally {
            _rs = null;
        }
    }

    public void checkClosed ()
    {
        if (_closed != null)
            throw new JDOFatalUserException (_loc.get ("resultlist-closed"),
                _closed);
    }

    public void close ()
    {
        _closed = new ClosurePoint ();
        free ();
    }

    public boolean isClosed ()
    {
        return _closed != null;
    }

    public Iterator iterator ()
    {
        return listIterator ();
    }

    public ListIterator listIterator ()
    {
        checkClosed ();
        return new ResultListIterator (super.listIterator (), this);
    }
}
