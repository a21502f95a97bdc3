/*
 * Models a persistent instance deleted in the current transaction. initialize marks its fields
 * unloaded, and flush issues the delete through the state manager. Commit clears fields and ends
 * at TRANSIENT. Rollback restores saved fields and returns to HOLLOW, or to PNONTRANS when
 * retaining. Reads, writes and changes of transactional status are all routed to error with the
 * reason "deleted".
 */
package com.belridex.kodo.runtime;

/**
 * State of a deleted persistence-capable instance.
 *
 */
class PDeletedState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        context.setLoaded (false);
    }

    void flush (StateManagerImpl context)
    {
        context.delete ();
    }

    JDOState commit (StateManagerImpl context)
    {
        // Both commit variants clear fields and end at TRANSIENT, so retaining makes no difference
        // once a delete commits.
        context.clearFields ();
        return TRANSIENT;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        context.clearFields ();
        return TRANSIENT;
    }

    JDOState rollback (StateManagerImpl context)
    {
        // Rollback undoes the delete, so saved field values come back before the instance becomes
        // hollow.
        context.rollbackFields ();
        return HOLLOW;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.rollbackFields ();
        return PNONTRANS;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState beforeRead (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState beforeWrite (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState beforeOptimisticRead (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        return error ("deleted", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }

    /**
     * Reports deleted and dirty as well as persistent and transactional, since the pending delete
     * is still to be flushed.
     */
    boolean isDeleted ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
