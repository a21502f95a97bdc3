package com.belridex.kodo.runtime;

/**
 * State of a transient, transactional instance that is not modified.
 *
 */
class TCleanState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        // all the fields of a transient instance are its own
        context.setLoaded (true);
        context.setDirty (false);
        context.replaceSecondClassObjectFields ();
        context.clearSavedFields ();
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return error ("transient", context);
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return TRANSIENT;
    }

    JDOState beforeWrite (StateManagerImpl context)
    {
        return TDIRTY;
    }

    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        return TDIRTY;
    }

    boolean isTransactional ()
    {
        return true;
    }
}
