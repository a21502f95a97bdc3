package com.belridex.kodo.ee;

import javax.transaction.TransactionManager;

/**
 * Gives the JTA transaction manager of the application server that the
 * persistence managers run in.
 */
public interface ManagedRuntime
{
    /**
     * Return the server's transaction manager.
     *
     * @exception Exception if it cannot be reached
     */
    public TransactionManager getTransactionManager ()
        throws Exception;
}
