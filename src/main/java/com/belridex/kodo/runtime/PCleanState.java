/*
 * Represents a persistent instance that is in a transaction but unchanged. Each transition method
 * takes the state manager and returns the next state. Commit, rollback and evict lead to HOLLOW,
 * the retain variants and makeNontransactional lead to PNONTRANS, a delete leads to PDELETED and
 * either write hook leads to PDIRTY. Only initialize touches the state manager.
 */
package com.belridex.kodo.runtime;

/**
 * A clean persistence-capable instance.
 *
 */
class PCleanState
    extends JDOState
{
    /**
     * Only the dirty flag is reset here; loaded and saved fields are not touched.
     */
    void initialize (StateManagerImpl context)
    {
        // make clean
        context.setDirty (false);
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
     * Rollback needs no rollbackFields call here, because nothing was written while clean.
     */
    JDOState rollback (StateManagerImpl context)
    {
        return HOLLOW;
    }

    JDOState rollbackRetain (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return PDELETED;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return PNONTRANS;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState evict (StateManagerImpl context)
    {
        return HOLLOW;
    }

    /**
     * A first write moves to PDIRTY, whose initialize saves field values for a later rollback.
     */
    JDOState beforeWrite (StateManagerImpl context)
    {
        return PDIRTY;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        return PDIRTY;
    }

    boolean isTransactional ()
    {
        return true;
    }

    boolean isPersistent ()
    {
        return true;
    }
}
