package com.belridex.kodo.runtime.datacache;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.runtime.PCData;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.StateManagerImpl;
import com.belridex.kodo.runtime.StoreManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.jdo.Extent;
import javax.jdo.Query;

/**
 * A store manager in front of another that serves loads from a
 * {@link DataCache} of {@link PCData}, and puts the instances written in
 * a transaction into the cache when the transaction commits (deleted
 * ones are dropped from it). Everything else is the wrapped store's.
 */
public class DataCacheStoreManager
    implements StoreManager
{
    private final StoreManager _store;
    private final DataCache _cache;

    // the state managers written and the ids deleted in the transaction
    private Collection _written = new LinkedHashSet();
    private Collection _deleted = new ArrayList();

    public DataCacheStoreManager(StoreManager store, DataCache cache)
    {
        _store = store;
        _cache = cache;
    }

    /**
     * Return the wrapped store manager.
     */
    public StoreManager getStoreManager()
    {
        return _store;
    }

    public void setPersistenceManager(PersistenceManagerImpl pm)
    {
        _store.setPersistenceManager(pm);
    }

    public void begin()
    {
        _store.begin();
    }

    public void beginOptimistic()
    {
        _store.beginOptimistic();
    }

    /**
     * Commit, then cache the written instances and drop the deleted ones.
     */
    public void commit()
    {
        _store.commit();

        StateManagerImpl sm;
        PCData data;
        for (Iterator itr = _written.iterator(); itr.hasNext();)
        {
            sm = (StateManagerImpl) itr.next();
            data = new PCData(sm);
            data.store(sm);
            _cache.put(sm.getObjectId(), data);
        }
        for (Iterator itr = _deleted.iterator(); itr.hasNext();)
            _cache.remove(itr.next());
        clear();
    }

    public void rollback()
    {
        clear();
        _store.rollback();
    }

    /**
     * Initialize the instance from its cached data, if any; else from the
     * wrapped store.
     */
    public boolean initialize(StateManagerImpl sm, Object connection)
    {
        PCData data = _cache.get(sm.getObjectId());
        if (data == null)
            return _store.initialize(sm, connection);

        sm.initialize(data.type);
        data.load(sm);
        return true;
    }

    /**
     * Load the fields from the cached data of the same version; the
     * fields it does not hold come from the wrapped store.
     */
    public boolean load(StateManagerImpl sm, BitSet fields, Object connection)
    {
        PCData data = _cache.get(sm.getObjectId());
        if (data == null || !data.checkVersion(sm))
            return _store.load(sm, fields, connection);

        BitSet unloaded = data.load(sm, connection, fields, false);
        return unloaded.isEmpty() || _store.load(sm, unloaded, connection);
    }

    public boolean exists(Object oid, ClassMetaData meta)
    {
        return _store.exists(oid, meta);
    }

    public void insert(StateManagerImpl sm)
    {
        _store.insert(sm);
        _written.add(sm);
    }

    public void update(StateManagerImpl sm, BitSet fields)
    {
        _store.update(sm, fields);
        _written.add(sm);
    }

    public void delete(StateManagerImpl sm)
    {
        _store.delete(sm);
        _deleted.add(sm.getObjectId());
    }

    public Class getDataStoreIdClass(ClassMetaData meta)
    {
        return _store.getDataStoreIdClass(meta);
    }

    public Object newDataStoreId(ClassMetaData meta)
    {
        return _store.newDataStoreId(meta);
    }

    public Object newDataStoreId(String str, ClassMetaData meta)
    {
        return _store.newDataStoreId(str, meta);
    }

    public Object copyDataStoreId(Object oid, ClassMetaData meta)
    {
        return _store.copyDataStoreId(oid, meta);
    }

    public Extent newExtent(ClassMetaData meta, boolean subclasses)
    {
        return _store.newExtent(meta, subclasses);
    }

    public Query newQuery(String language, Object compiled)
    {
        return _store.newQuery(language, compiled);
    }

    public void close()
    {
        clear();
        _store.close();
    }

    private void clear()
    {
        _written.clear();
        _deleted.clear();
    }
}
