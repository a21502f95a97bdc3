package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.conf.Configuration;
import com.belridex.kodo.runtime.ClosurePoint;
import com.belridex.kodo.runtime.ResultList;
import com.belridex.kodo.runtime.ResultListIterator;

import java.io.ObjectStreamException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;

import serp.util.Localizer;
import com.belridex.util.ref.SoftValueMap;
import com.belridex.util.ref.WeakValueMap;

/**
 * Lazy {@link ResultList} that progressively queries and stores the
 * result beans for the list entries it is asked for. Call {@link #close}
 * to close the underlying result set once you are completely done with
 * the list.
 *
 */
public class LazyResultList
    extends AbstractList
    implements ResultList
{
    private static final Localizer _loc = Localizer.forPackage
        (LazyResultList.class);

    public static final int SIZE_UNINITIALIZED = -2;
    public static final int SIZE_UNKNOWN = -1;

    private final ResultObjectProvider _rop;
    private final int _batchSize;
    private final transient Set _batchSet =
        Collections.synchronizedSet(new HashSet());
    private transient ResultSet _rs;
    private int _size = SIZE_UNINITIALIZED;
    private long _hits = 0;

    private Map _rows = new SoftValueMap();
    private transient ClosurePoint _closed = null;

    public LazyResultList(ResultSet rs, ResultObjectProvider rop,
        Configuration config)
        throws SQLException
    {
        _rs = rs;
        _rop = rop;
        _batchSize = config.getDefaultFetchBatchSize();
        size();
    }

    public String toString() {
        return getClass().getName() + "; size: " + _size + "; cache: "
            + _rows.size() + "; hits: " + _hits;
    }

    public int getInstantiatedCount() {
        return getCacheSize();
    }

    public int getCacheSize() {
        return _rows.size();
    }

    /**
     * Return the collection of values in the cache map.
     */
    protected Collection getCacheValues() {
        return _rows.values();
    }

    public Object get(int index) {
        checkClosed();
        index++;
        Integer i = new Integer(index);
        Object ret = _rows.get (i);
        if (ret != null) {
            if( ret instanceof Null ) {
                return null;
            }

            return ret;
        }

        ret = instantiateRow(i);

        // if we haven't done a batch, batch our neighborhood
        if (_rows.get(new Integer(index + 1)) == null) {
            _batchSet.clear();

            // do batch loading
            int prefetch = index;
            while (prefetch < Math.min(index + _batchSize, size())) {
                Integer prefetchInt = new Integer(prefetch++);
                if (_rows.get(prefetchInt) == null)
                    _batchSet.add(instantiateRow(prefetchInt));
            }
        }

        if (ret == null) {
            throw new IndexOutOfBoundsException(i.toString());
        }
        if (ret instanceof Null) {
            return null;
        }

        return ret;
    }

    private synchronized Object instantiateRow(Integer i) {
        try {
            _hits++;

            int rsOffset = i.intValue();
            if (rsOffset == _rs.getRow() + 1) {
                _rs.next();
            } else {
                _rs.absolute(rsOffset);
            }

            if (_rs.getRow () == 0) {
                return null;
            }

            Object ob = null;

            try {
                ob = _rop.getResultObject(_rs);
                if( ob == null ) {
                    ob = new Null();
                }
                _rows.put(i, ob);
                checkComplete();
                return ob;
            } catch (SQLException e) {
                throw SQLExceptions.throwDataStore(e);
            } catch (Exception e) {
                throw new JDOFatalDataStoreException(e.toString(), e);
            }
        } catch (SQLException e) {
            throw SQLExceptions.throwDataStore(e);
        }
    }

    /**
     * Attempts to flush elements from the cache, aiming to reduce the size
     * of the cache by the number given.
     */
    public synchronized void flush(int targetReduction) {
        int target = Math.max(0, _rows.size() - targetReduction);
        boolean weak = (_rows instanceof WeakValueMap);
        for (int i = 0; i++ < 100 && _rows.size() > target;) {
            // first, make a new map with weak values
            Map rows = new WeakValueMap();
            rows.putAll(_rows);
            _rows.clear();
            _rows = null;
            for(int j = 0; j++ < 3;) {
                System.gc();
            }

            // now, create a new map of the appropriate type
            Map newRows;
            if (weak) {
                newRows = new WeakValueMap();
            } else {
                newRows = new SoftValueMap();
            }
            newRows.putAll(rows);
            _rows = newRows;
            System.gc();
        }
    }

    /**
     * Place in weak mode.
     */
    public synchronized void useWeakMap() {
        Map map = new WeakValueMap();
        map.putAll(_rows);
        _rows = map;
    }

    /**
     * Place in soft mode.
     */
    public synchronized void useSoftMap() {
        Map map = new SoftValueMap();
        map.putAll(_rows);
        _rows = map;
    }

    /**
     * Check whether we're done with the result set.
     */
    private synchronized void checkComplete()
        throws Exception
    {
        // if we're in weak mode, do nothing
        if (_rows instanceof WeakValueMap) {
            return;
        }

        // check whether every row has been loaded
        if (_rows.size() == size()) {
            // copy the map, just in case it's a soft or weak reference map
            Map hardRows = new HashMap(_rows);
            if (hardRows.size() == size()) {
                // everything is here: switch to a map of strong refs,
                // and free up the result set if we don't need it anymore
                _rows = hardRows;
                _batchSet.clear();
                free();
            }
        }        
    }

    public synchronized int size() {
        if (_size != SIZE_UNINITIALIZED) {
            return _size;
        }
        
        try {
            return _size = getSize();
        } catch (SQLException se) {
            throw SQLExceptions.throwDataStore(se);
        }
    }

    protected int getSize()
        throws SQLException
    {
        checkClosed();
        int currentRowNum = _rs.getRow();
        _rs.last();
        int size = _rs.getRow();
        
        if (currentRowNum == 0) {
            _rs.beforeFirst();
        } else {
            _rs.absolute(currentRowNum);
        }

        if (size < 0) {
            size = 0;
        }

        return size;
    }

    /**
     * Checks to see if the ResultList has been closed, and if so 
     * this throws a JDOFatalUserException.
     */
    public void checkClosed() {
        if (_closed != null) {
            throw new JDOFatalUserException(_loc.get("resultlist-closed"),
                _closed);
        }
    }

    public void close()
    {
        _closed = new ClosurePoint();
        free();
    }

    protected void free()
    {
        if (_rs != null) {
            try {
                _rop.free(_rs);
                _rs = null;
            } catch (Exception e) {
                throw new JDOFatalDataStoreException(e.toString(), e);
            }
            
        }
    }

    public void finalize ()
        throws Throwable
    {
        close ();
    }

    public Iterator iterator() {
        return listIterator();
    }

    public ListIterator listIterator() {
        checkClosed();
        return new ResultListIterator(super.listIterator(), this);
    }

    public boolean isClosed() {
        return (_closed != null);
    }

    public Object writeReplace ()
        throws ObjectStreamException
    {
        return new LinkedList (this);
    }

    private static class Null {
        // used to represent nulls in row map     
    }
}
