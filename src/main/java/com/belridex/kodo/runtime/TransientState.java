package com.belridex.kodo.runtime;

/**
 * State of an instance that is no longer managed. Entering it releases
 * the instance from its state manager.
 *
 */
class TransientState
    extends JDOState
{
    void initialize (StateManagerImpl context)
    {
        context.release ();
    }
}
