/*
 * Handles a transient, transactional instance once it has been written: entering the state saves
 * its field values, commit keeps the current values and goes back to clean, and rollback restores
 * the saved values first.
 */
package com.belridex.kodo.runtime;

/**
 * State of a transient, transactional instance that is modified.
 *
 */
class TDirtyState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // save field values in case we roll back
        context.saveFields ();
    }

    JDOState commit (StateManagerImpl context)
    {
        return TCLEAN;
    }

    JDOState commitRetain (StateManagerImpl context)
    {
        return TCLEAN;
    }

    JDOState rollback (StateManagerImpl context)
    {
        // Brings back the values saved when this state was entered.
        context.rollbackFields ();
        return TCLEAN;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        context.rollbackFields ();
        return TCLEAN;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return error ("transient", context);
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return error ("dirty", context);
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isDirty ()
    {
        return true;
    }
}
