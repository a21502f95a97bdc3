package com.belridex.kodo.util;

import java.util.Collection;

/**
 * A proxy that records the elements (or map keys) added to it and removed
 * from it in a {@link ChangeManager}, so that a store can write only the
 * changes.
 */
public interface ChangeTracker
{
    /**
     * Return the manager of the recorded changes, or null if there is none.
     */
    public ChangeManager getChangeManager();

    /**
     * Set the manager that records the changes; null stops recording.
     */
    public void setChangeManager(ChangeManager cm);

    /**
     * Return the elements added since recording began, or null.
     */
    public Collection getAdded();

    /**
     * Return the elements removed since recording began, or null.
     */
    public Collection getRemoved();
}
