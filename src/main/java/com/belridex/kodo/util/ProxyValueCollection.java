/*
 * Presents the values of a proxied map: size and contains read the given values collection
 * directly, while iteration walks the entries wrapped in a ProxyEntrySet and yields each entry's
 * value, so that removing through the iterator goes to the entry set. Serialization writes a plain
 * ArrayList instead of this proxy.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The values of a proxied map. Values cannot be added; removing one
 * removes its entry through a {@link ProxyEntrySet}, which dirties the
 * owner and records the entry's key.
 */
public class ProxyValueCollection extends AbstractCollection
    implements Serializable
{
    private final Collection _values;
    private final Set _entries;

    public ProxyValueCollection(Collection values, Set entries, Object pc,
        String fieldName, ChangeManager cm)
    {
        _values = values;
        _entries = new ProxyEntrySet(entries, pc, fieldName, null, null, cm);
    }

    public int size()
    {
        return _values.size();
    }

    public boolean contains(Object o)
    {
        return _values.contains(o);
    }

    public Iterator iterator()
    {
        final Iterator itr = _entries.iterator();
        return new Iterator() {
            public boolean hasNext()
            {
                return itr.hasNext();
            }

            public Object next()
            {
                return ((Map.Entry) itr.next()).getValue();
            }

            public void remove()
            {
                itr.remove();
            }
        };
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // A copy of the values in the values collection's own order, so the stream holds no entry
        // set, owner or change manager.
        return new ArrayList(_values);
    }
}
