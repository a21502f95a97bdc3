/*
 * Adds the ChangeTracker marker to ProxyHashSet and gives the set a ChangeManager whenever an
 * owner is assigned, so its additions and removals are recorded.
 */
package com.belridex.kodo.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * Same as {@link ProxyHashSet}, but track changes in a
 * ChangeManager.
 */
public class ProxyHashSetCT extends ProxyHashSet
    implements ChangeTracker
{
    public ProxyHashSetCT()
    {
    }

    public ProxyHashSetCT(Collection contents, Class elementType)
    {
        super(contents, elementType);
    }

    public ProxyHashSetCT(Class elementType)
    {
        super(elementType);
    }

    /**
     * Overridden so that new instances are also change-tracking sets.
     */
    public ProxyCollection newInstance(Class elementType, Collection contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyHashSetCT(contents, elementType);
        else
            return new ProxyHashSetCT(elementType);
    }

    public void setOwner(Object pc, String fieldName)
    {
        super.setOwner(pc, fieldName);
        
        // A non-null owner gets a new, empty ChangeManager, so earlier records are dropped. A null
        // owner turns tracking off.
        if (pc == null)
            setChangeManager(null);
        else
            setChangeManager(new ChangeManager());
    }
}
