package com.belridex.kodo.impl.jdbc;

import java.io.Serializable;

/**
 * Generates sequence values for persistent classes.
 */
public interface SequenceFactory
    extends Serializable
{

    public void setConfiguration(JDBCConfiguration conf);

    /**
     * Return the next sequence value for the given class.
     */
    public long getNext(Class cls) throws Exception;

}
