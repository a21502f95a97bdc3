package com.belridex.kodo.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Records the elements (or map keys) added to and removed from a proxy.
 * Removing an element that was added since recording began cancels the
 * addition; removing and then adding an original element keeps both, so
 * that its row is rewritten.
 */
public class ChangeManager
    implements Serializable
{
    private final Collection _added = new LinkedHashSet();
    private final Collection _removed = new LinkedHashSet();

    /**
     * Record an added element.
     */
    public void added(Object val)
    {
        _added.add(val);
    }

    /**
     * Record a removed element.
     */
    public void removed(Object val)
    {
        if (!_added.remove(val))
            _removed.add(val);
    }

    /**
     * Record the removal of each of the given elements; they are copied,
     * so the collection may be cleared afterwards.
     */
    public void removed(Collection vals)
    {
        Object[] arr = vals.toArray();
        for (int i = 0; i < arr.length; i++)
            removed(arr[i]);
    }

    /**
     * Return the added elements.
     */
    public Collection getAdded()
    {
        return _added;
    }

    /**
     * Return the removed elements.
     */
    public Collection getRemoved()
    {
        return _removed;
    }
}
