package com.belridex.kodo.impl.jdbc.runtime;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.query.Expression;
import com.belridex.kodo.query.ExpressionFactory;
import com.belridex.kodo.query.QueryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.ResultList;

import javax.jdo.Extent;
import javax.jdo.JDOUnsupportedOptionException;

/**
 * A JDOQL query of the JDBC store. Over a candidate collection, and over
 * an extent while the transaction holds dirty instances and IgnoreCache
 * is off, it runs in memory; in the database it is not yet supported.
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
        throw new JDOUnsupportedOptionException();
    }

    protected ExpressionFactory getExpressionFactory(ClassMetaData type,
        PersistenceManagerImpl pm)
    {
        throw new JDOUnsupportedOptionException();
    }
}
