package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.runtime.ExtentImpl;
import com.belridex.kodo.runtime.ResultList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The extent of a class in the JDBC store: its iterators run a select of
 * the class's rows and load the instances from them.
 */
class JDBCExtent
    extends ExtentImpl
{
    private final JDBCStoreManager _store;
    private final ClassMapping _mapping;

    // iterator -> its result list, closed with the iterator
    private final Map _lists = new HashMap();

    JDBCExtent(JDBCStoreManager store, ClassMapping mapping, boolean subs)
    {
        super(store.getPersistenceManager(), mapping.getMetaData()
            .getDescribedType(), subs);
        _store = store;
        _mapping = mapping;
    }

    protected synchronized Iterator getIterator()
    {
        ResultList list = _store.select(_store.newSelect(_mapping,
            hasSubclasses()), _mapping);
        Iterator itr = list.iterator();
        _lists.put(itr, list);
        return itr;
    }

    protected synchronized void closeIterator(Iterator itr)
    {
        ResultList list = (ResultList) _lists.remove(itr);
        if (list != null)
            list.close();
    }
}
