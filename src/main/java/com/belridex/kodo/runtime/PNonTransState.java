/*
 * Models a persistent instance held outside a transaction. initialize clears dirty, replaces
 * second-class object fields and drops saved fields. A read, a write or makeTransactional brings
 * the instance back into a transaction; all but the optimistic write may first clear cached
 * fields. Delete, evict and makeTransient lead to PDELETED, HOLLOW and TRANSIENT.
 */
package com.belridex.kodo.runtime;

/**
 * State of a persistent, nontransactional persistence-capable instance.
 *
 */
class PNonTransState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // configure fields from current objects
        context.setDirty (false);
        context.replaceSecondClassObjectFields ();
        context.clearSavedFields ();
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return PDELETED;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        // lose changes unless in optimistic mode
        if (!context.pm.getOptimistic ())
            context.clearFields ();
        return PCLEAN;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState evict (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState beforeRead (StateManagerImpl context)
    {
        // Cached values are always cleared before the instance joins the transaction as PCLEAN.
        context.clearFields ();
        return PCLEAN;
    }

    JDOState beforeWrite (StateManagerImpl context)
    {
        // The save comes before the clear, so the values kept for rollback are those held before
        // clearing.
        context.saveFields ();
        context.clearFields ();
        
        return PDIRTY;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        // The optimistic write neither clears nor saves fields here.
        return PDIRTY;
    }

    boolean isPersistent ()
    {
        return true;
    }
}
