/*
 * Adds the ChangeTracker marker to ProxyHashMap and ties its ChangeManager to ownership, so a map
 * starts recording changes once it has an owner.
 */
package com.belridex.kodo.util;

import java.util.Comparator;
import java.util.Map;

/**
 * Same as {@link ProxyHashMap}, but track changes.
 */
public class ProxyHashMapCT extends ProxyHashMap
    implements ChangeTracker
{
    public ProxyHashMapCT()
    {
    }

    public ProxyHashMapCT(Map m, Class keyType, Class valueType)
    {
        super(m, keyType, valueType);
    }

    public ProxyHashMapCT(Class keyType, Class valueType)
    {
        super(keyType, valueType);
    }

    /**
     * Overridden so that maps made through newInstance also track changes.
     */
    public ProxyMap newInstance(Class keyType, Class valueType, Map contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyHashMapCT(contents, keyType, valueType);
        else
            return new ProxyHashMapCT(keyType, valueType);
    }

    public void setOwner(Object pc, String fieldName)
    {
        super.setOwner(pc, fieldName);

        // Each non-null owner gets a fresh ChangeManager, which drops any changes recorded before.
        // A null owner removes tracking.
        if (pc == null)
            setChangeManager(null);
        else
            setChangeManager(new ChangeManager());
    }
}
