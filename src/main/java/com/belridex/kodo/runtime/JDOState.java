package com.belridex.kodo.runtime;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * Base class of the JDO life cycle states. Each state answers the
 * events of the life cycle with the state that follows; the defaults
 * leave the state unchanged. The {@link StateManagerImpl} holds the
 * current state, applies the transitions, and calls {@link #initialize}
 * on the state it enters.
 *
 */
abstract class JDOState
{
    private static Localizer _loc = Localizer.forPackage (JDOState.class);

    static final JDOState TRANSIENT = new TransientState ();
    static final JDOState HOLLOW = new HollowState ();
    static final JDOState PCLEAN = new PCleanState ();
    static final JDOState PDIRTY = new PDirtyState ();
    static final JDOState PNEW = new PNewState ();
    static final JDOState PDELETED = new PDeletedState ();
    static final JDOState PNEWDELETED = new PNewDeletedState ();
    static final JDOState PNONTRANS = new PNonTransState ();
    static final JDOState TCLEAN = new TCleanState ();
    static final JDOState TDIRTY = new TDirtyState ();

    /**
     * Called when the instance enters this state.
     */
    void initialize (StateManagerImpl context)
    {
    }

    /**
     * Called before the transactional instances are flushed; instances
     * may become transactional meanwhile.
     */
    void beforeFlush (StateManagerImpl context)
    {
    }

    /**
     * Write the instance to the store.
     */
    void flush (StateManagerImpl context)
    {
    }

    /**
     * Commit with RetainValues off.
     */
    JDOState commit (StateManagerImpl context)
    {
        return this;
    }

    /**
     * Commit with RetainValues on.
     */
    JDOState commitRetain (StateManagerImpl context)
    {
        return this;
    }

    /**
     * Roll back with RestoreValues off.
     */
    JDOState rollback (StateManagerImpl context)
    {
        return this;
    }

    /**
     * Roll back with RestoreValues on.
     */
    JDOState rollbackRetain (StateManagerImpl context)
    {
        return this;
    }

    JDOState deletePersistent (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeNontransactional (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeTransactional (StateManagerImpl context)
    {
        return this;
    }

    JDOState makeTransient (StateManagerImpl context)
    {
        return this;
    }

    JDOState evict (StateManagerImpl context)
    {
        return this;
    }

    /**
     * A field is read in a datastore transaction.
     */
    JDOState beforeRead (StateManagerImpl context)
    {
        return this;
    }

    /**
     * A field is written in a datastore transaction.
     */
    JDOState beforeWrite (StateManagerImpl context)
    {
        return this;
    }

    /**
     * A field is read in an optimistic transaction or outside one.
     */
    JDOState beforeOptimisticRead (StateManagerImpl context)
    {
        return this;
    }

    /**
     * A field is written in an optimistic transaction.
     */
    JDOState beforeOptimisticWrite (StateManagerImpl context)
    {
        return this;
    }

    /**
     * The instance was refreshed in a datastore transaction.
     */
    JDOState afterRefresh ()
    {
        return this;
    }

    /**
     * The instance was refreshed in an optimistic transaction or
     * outside one.
     */
    JDOState afterOptimisticRefresh ()
    {
        return this;
    }

    boolean isTransactional ()
    {
        return false;
    }

    boolean isPersistent ()
    {
        return false;
    }

    boolean isNew ()
    {
        return false;
    }

    boolean isDeleted ()
    {
        return false;
    }

    boolean isDirty ()
    {
        return false;
    }

    /**
     * Refuse an operation that the state does not allow.
     *
     * @param key the message key; its argument is the object id
     * @exception JDOUserException always, with the instance as the
     * failed object
     */
    JDOState error (String key, StateManagerImpl context)
    {
        throw new JDOUserException (_loc.get (key, context.oid), context.pc);
    }
}
