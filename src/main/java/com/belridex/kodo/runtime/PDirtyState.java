/*
 * Models a persistent instance that was changed within a transaction. Entering it saves field
 * values, beforeFlush runs preStore and flush issues an update. Commit moves to HOLLOW or
 * PNONTRANS as is. Rollback first restores the saved fields. A refresh leads back to PCLEAN, or to
 * PNONTRANS for the optimistic form. Making it nontransactional or transient is routed to error
 * with the reason "dirty".
 */
package com.belridex.kodo.runtime;

/**
 * State of a modified persistence-capable instance.
 *
 */
class PDirtyState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // save field values in case we roll back
        context.saveFields ();
    }

    void beforeFlush (StateManagerImpl context)
    {
        context.preStore ();
    }

    void flush (StateManagerImpl context)
    {
        context.update ();
    }

    JDOState commit (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    /**
     * Unlike PCleanState, this state has changes to undo, so the values saved by initialize are
     * put back before going hollow.
     */
    JDOState rollback (StateManagerImpl context)
    {
        context.rollbackFields ();
        return HOLLOW;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.rollbackFields ();
        return PNONTRANS;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    /**
     * After a refresh the instance is no longer dirty: PCLEAN inside a transaction, PNONTRANS for
     * the optimistic refresh.
     */
    JDOState afterRefresh ()
    {
        return PCLEAN;
    }

    JDOState afterOptimisticRefresh ()
    {
        return PNONTRANS;
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
