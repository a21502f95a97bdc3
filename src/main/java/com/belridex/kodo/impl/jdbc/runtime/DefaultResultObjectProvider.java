package com.belridex.kodo.impl.jdbc.runtime;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * {@link ResultObjectProvider} whose {@link #free} closes the result set
 * and the statement that produced it, if given. Subclasses provide
 * {@link #getResultObject}.
 *
 */
public abstract class DefaultResultObjectProvider
    implements ResultObjectProvider
{
    private final Statement _stmnt;

    /**
     * A provider that closes only the result set.
     */
    public DefaultResultObjectProvider ()
    {
        this (null);
    }

    /**
     * A provider that closes the result set and then the given statement,
     * if not null.
     */
    public DefaultResultObjectProvider (Statement stmnt)
    {
        _stmnt = stmnt;
    }

    public void free (ResultSet res)
        throws Exception
    {
        try {
            res.close ();
        } finally {
            if (_stmnt != null)
                _stmnt.close ();
        }
    }
}
