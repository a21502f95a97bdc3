package com.belridex.kodo.runtime;

import java.util.List;

/**
 * A list of query results that may hold database resources until it is
 * closed.
 *
 */
public interface ResultList
    extends List
{
    /**
     * Free the resources of this list; it can no longer be used.
     */
    public void close ();

    /**
     * Whether {@link #close} has been called.
     */
    public boolean isClosed ();
}
