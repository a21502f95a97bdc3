/*
 * Models an instance newly made persistent in the current transaction. initialize marks it loaded
 * and dirty and saves its fields. beforeFlush runs preStore and flush runs insert. Commit leaves
 * it HOLLOW, or PNONTRANS when retaining. Rollback restores saved fields and returns it to
 * TRANSIENT. A delete moves it to PNEWDELETED. Making it nontransactional or transient is routed
 * to error with the reason "new".
 */
package com.belridex.kodo.runtime;

/**
 * State of a new, persistence-capable instance.
 *
 */
class PNewState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // make filled, and dirty
        context.setLoaded (true);
        // Dirty from the start, since none of its values were stored before.
        context.setDirty (true);

        // save fields for roll-back
        context.saveFields ();
    }

    void beforeFlush (StateManagerImpl context)
    {
        context.preStore ();
    }

    void flush (StateManagerImpl context)
    {
        // Calls insert where PDirtyState calls update, because the instance is new to the store.
        context.insert ();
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
     * Goes to TRANSIENT, not HOLLOW, because the instance was not persistent before the
     * transaction; retaining makes no difference.
     */
    JDOState rollback (StateManagerImpl context)
    {
        context.rollbackFields ();
        return TRANSIENT;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.rollbackFields ();
        return TRANSIENT;
    }

    /**
     * PNEWDELETED rather than PDELETED, so every later commit or rollback ends at TRANSIENT.
     */
    JDOState deletePersistent (StateManagerImpl context)
    {
        return PNEWDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("new", context);
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return error ("new", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }

    boolean isNew ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
