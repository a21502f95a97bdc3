package com.belridex.kodo.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Extended Map interface that stores additional state to track
 * changes to the map.
 */
public interface ProxyMap
    extends Proxy, Map
{
    /**
     * Create a new map instance, filled with the given contents if
     * they are not null.
     */
    public ProxyMap newInstance(Class keyType, Class valueType, Map contents,
        Comparator compare);

    /**
     * Return the specific copy type of this map.
     */
    public Map getCopy(Map orig);

    /**
     * Return comparator for this map, or null.
     */
    public Comparator getComparator();
}
