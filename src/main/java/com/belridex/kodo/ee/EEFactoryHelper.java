package com.belridex.kodo.ee;

import com.belridex.kodo.runtime.PersistenceManagerImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.transaction.Status;
import javax.transaction.Transaction;

import serp.util.Localizer;

/**
 * The part of an EE persistence manager factory that binds its persistence
 * managers to the JTA transactions they take part in: within one global
 * transaction, the factory hands out the one persistence manager bound to
 * it ({@link #findPersistenceManager}), until the transaction completes.
 */
public class EEFactoryHelper
    implements Serializable
{
    private static Localizer _loc = Localizer.forPackage
        (EEFactoryHelper.class);

    private final EEConfiguration _conf;

    // JTA transaction -> persistence manager
    private transient Map _pms = null;

    public EEFactoryHelper(EEConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * Return the JTA transaction of the current thread, from the
     * configuration's managed runtime, or null if there is none.
     *
     * @exception JDOFatalUserException if the transaction manager cannot
     * be reached
     */
    public Transaction getTransaction()
    {
        try
        {
            Transaction trans = _conf.getManagedRuntime().
                getTransactionManager().getTransaction();
            if (trans == null
                || trans.getStatus() == Status.STATUS_NO_TRANSACTION)
                return null;
            return trans;
        }
        catch (Exception e)
        {
            throw new JDOFatalUserException(_loc.get("tm-error"), e);
        }
    }

    /**
     * Return the persistence manager bound to the current JTA transaction,
     * or null if there is no transaction or none is bound to it.
     */
    public PersistenceManagerImpl findPersistenceManager(String user,
        String pass)
    {
        Transaction trans = getTransaction();
        if (trans == null)
            return null;
        synchronized (this)
        {
            return (PersistenceManagerImpl) getBindings().get(trans);
        }
    }

    /**
     * Bind the persistence manager to the given JTA transaction.
     */
    public synchronized void bind(Transaction trans,
        PersistenceManagerImpl pm)
    {
        getBindings().put(trans, pm);
    }

    /**
     * End the binding of the given JTA transaction.
     */
    public synchronized void unbind(Transaction trans)
    {
        getBindings().remove(trans);
    }

    private Map getBindings()
    {
        if (_pms == null)
            _pms = new HashMap();
        return _pms;
    }
}
