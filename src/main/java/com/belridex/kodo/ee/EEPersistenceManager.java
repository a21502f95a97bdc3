package com.belridex.kodo.ee;

import com.belridex.kodo.runtime.PersistenceManagerFactoryImpl;
import com.belridex.kodo.runtime.PersistenceManagerImpl;
import com.belridex.kodo.runtime.StoreManager;

import javax.jdo.JDOUserException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import serp.util.Localizer;

/**
 * A persistence manager that takes part in the JTA transaction active when
 * it is made ({@link #synchronizeGlobalTransaction}): its own transaction
 * begins then, is flushed before the JTA transaction completes and is
 * committed or rolled back with it. A failed flush marks the JTA
 * transaction rollback-only. While it takes part, closing it waits for the
 * JTA transaction to complete.
 */
public class EEPersistenceManager
    extends PersistenceManagerImpl
{
    private static Localizer _loc = Localizer.forPackage
        (EEPersistenceManager.class);

    private EEFactoryHelper _ee = null;

    // the JTA transaction taken part in, until it completes
    private Transaction _global = null;
    private boolean _closeOnCompletion = false;

    /**
     * Initialize as {@link PersistenceManagerImpl#initialize}, with the
     * factory's binding of managers to JTA transactions.
     */
    public void initialize(PersistenceManagerFactoryImpl factory,
        StoreManager sm, String user, String pass, EEFactoryHelper ee)
    {
        super.initialize(factory, sm, user, pass);
        _ee = ee;
    }

    /**
     * If a JTA transaction is active, take part in it: register a
     * synchronization with it, bind this manager to it and begin this
     * manager's transaction.
     *
     * @exception JDOUserException if the JTA transaction refuses the
     * synchronization, e.g. because it is marked rollback-only
     */
    public void synchronizeGlobalTransaction()
    {
        Transaction trans = _ee.getTransaction();
        if (trans == null || _global != null)
            return;

        try
        {
            trans.registerSynchronization(new GlobalSynchronization());
        }
        catch (Exception e)
        {
            throw new JDOUserException(_loc.get("cant-synch"), e);
        }
        _global = trans;
        _ee.bind(trans, this);
        if (!isActive())
            begin();
    }

    /**
     * Close this manager; while it takes part in a JTA transaction, once
     * that transaction completes.
     */
    public void close()
    {
        if (_global != null)
            _closeOnCompletion = true;
        else
            super.close();
    }

    /**
     * Flushes this manager before the JTA transaction completes, and
     * commits or rolls back its transaction with it.
     */
    private class GlobalSynchronization
        implements Synchronization
    {
        public void beforeCompletion()
        {
            lock();
            try
            {
                if (isActive())
                    flushTransaction();
            }
            catch (RuntimeException re)
            {
                try
                {
                    _global.setRollbackOnly();
                }
                catch (SystemException se)
                {
                }
                throw re;
            }
            finally
            {
                unlock();
            }
        }

        public void afterCompletion(int status)
        {
            lock();
            try
            {
                _ee.unbind(_global);
                _global = null;
                if (isActive())
                    endTransaction(status != Status.STATUS_COMMITTED);
            }
            finally
            {
                unlock();
                if (_closeOnCompletion)
                    close();
            }
        }
    }
}
