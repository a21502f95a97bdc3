/*
 * Makes ProxyHashtable a ChangeTracker whose ChangeManager is replaced each time an owner is set.
 */
package com.belridex.kodo.util;

import java.util.Comparator;
import java.util.Map;

public class ProxyHashtableCT extends ProxyHashtable
    implements ChangeTracker
{
    public ProxyHashtableCT()
    {
    }

    public ProxyHashtableCT(Map m, Class keyType, Class valueType)
    {
        super(m, keyType, valueType);
    }

    public ProxyHashtableCT(Class keyType, Class valueType)
    {
        super(keyType, valueType);
    }

    /**
     * Keeps tables made through newInstance change-tracking.
     */
    public ProxyMap newInstance(Class keyType, Class valueType, Map contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyHashtableCT(contents, keyType, valueType);
        else
            return new ProxyHashtableCT(keyType, valueType);
    }

    public void setOwner(Object pc, String fieldName)
    {
        super.setOwner(pc, fieldName);

        // Setting a non-null owner installs a fresh ChangeManager and loses earlier records; a
        // null owner removes it.
        if (pc == null)
            setChangeManager(null);
        else
            setChangeManager(new ChangeManager());
    }
}
