package com.belridex.kodo.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * Extended Collection interface that stores additional state to track
 * changes to the collection.
 */
public interface ProxyCollection
    extends Proxy, Collection
{
    /**
     * Create a new collection instance, filled with the given contents if
     * they are not null.
     */
    public ProxyCollection newInstance(Class elementType, Collection contents,
        Comparator compare);

    /**
     * Return the specific copy type of this collection.
     */
    public Collection getCopy(Collection orig);

    /**
     * Return comparator for this collection, or null.
     */
    public Comparator getComparator();
}
