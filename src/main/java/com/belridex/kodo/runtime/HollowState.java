/*
 * Marks a persistent instance whose fields are not loaded: entering the state clears them, a
 * datastore read moves it to PCLEAN, any write to PDIRTY, an optimistic or nontransactional read
 * to PNONTRANS, and other events keep the JDOState default of no change.
 */
package com.belridex.kodo.runtime;

/**
 * State of a persistent instance whose fields are not loaded.
 *
 */
class HollowState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // Leaves primary key and transactional fields as they are; the rest go to Java defaults
        // and are marked unloaded, so the next read loads them.
        context.clearFields ();
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return PDELETED;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        return PCLEAN;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState beforeRead (StateManagerImpl context)
    {
        return PCLEAN;
    }

    JDOState beforeWrite (StateManagerImpl context)
    {
        return PDIRTY;
    }

    JDOState beforeOptimisticRead (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        return PDIRTY;
    }

    boolean isPersistent ()
    {
        return true;
    }
}
