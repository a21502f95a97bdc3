/*
 * A key-set view that refuses additions and sends iteration through a ProxyIterator, so each key
 * removed through the view marks the owner dirty and reaches the ChangeManager.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

public class ProxyKeySet extends AbstractSet
    implements Serializable
{
    private final Set _set;
    private final Object _pc;
    private final String _fieldName;
    private final ChangeManager _cm;

    public ProxyKeySet(Set set, Object pc, String fieldName, ChangeManager cm)
    {
        _set = set;
        _pc = pc;
        _fieldName = fieldName;
        _cm = cm;
    }

    public int size()
    {
        return _set.size();
    }

    public boolean add(Object o)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * AbstractSet's remove, removeAll, retainAll and clear all work through this iterator, so they
     * are tracked through ProxyIterator.
     */
    public Iterator iterator()
    {
        return new ProxyIterator(_set.iterator(), _pc, _fieldName, _cm);
    }

    /**
     * Serialization writes the wrapped key set instead of the view.
     */
    protected Object writeReplace()
        throws ObjectStreamException
    {
        return _set;
    }
}
