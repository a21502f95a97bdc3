package com.belridex.kodo.impl.jdbc.runtime;

import java.sql.ResultSet;

/**
 * Callback for loading a result bean. The underlying JDBC result set
 * may be freed before the user has traversed every bean in the result
 * list.
 *
 */
public interface ResultObjectProvider
{
    /**
     * Return a result bean representing the current position of
     * the given result set. Return null to indicate that there
     * is no result object for this row.
     */
    public Object getResultObject (ResultSet res)
        throws Exception;

    /**
     * Free up the result set when it is done. This allows
     * result providers who create the result set to close the
     * statement and connection and do any kind of clean up.
     */
    public void free (ResultSet res)
        throws Exception;
}
