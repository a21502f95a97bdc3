package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.impl.jdbc.ormapping.ClassMapping;
import com.belridex.kodo.impl.jdbc.sql.ObjectSelect;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.query.Expression;
import com.belridex.kodo.query.ExpressionFactory;
import com.belridex.kodo.query.QueryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.ResultList;

import javax.jdo.Extent;

/**
 * A JDOQL query of the JDBC store. Over a candidate collection, and over
 * an extent while the transaction holds dirty instances and IgnoreCache
 * is off, it runs in memory; else it runs in the database as a select of
 * the candidate class with the filter and ordering in SQL
 * ({@link JDBCExpressionFactory}), whose result list reads its rows as
 * they are used.
 */
public class JDBCQuery
    extends QueryImpl
{
    /**
     * A query of the given persistence manager, a copy of the given query
     * if not null.
     */
    public JDBCQuery(PersistenceManagerImpl pm, Object copy)
    {
        super(pm, copy);
    }

    protected ResultList executeQuery(ClassMetaData type, Expression exp,
        Extent candidates)
    {
        JDBCStoreManager store = getStore();
        ClassMapping cm = store.getMapping(type);
        ObjectSelect sel = store.newSelect(cm, candidates.hasSubclasses());
        ((JDBCExpressionFactory.SelectExpression) exp).select(sel, cm);
        return store.select(sel, cm);
    }

    protected ExpressionFactory getExpressionFactory(ClassMetaData type,
        PersistenceManagerImpl pm)
    {
        return new JDBCExpressionFactory(type.getDescribedType(), getStore());
    }

    private JDBCStoreManager getStore()
    {
        return (JDBCStoreManager) ((PersistenceManagerImpl)
            getPersistenceManager()).getStoreManager();
    }
}
