/*
 * A HashSet that calls Proxies.makeDirty on each mutation, checks added elements against the
 * declared element type, and reports elements actually added or removed to an optional
 * ChangeManager. The bulk operations loop over the single-element add and remove, so every element
 * goes through the same checks and reporting. Iteration returns a ProxyIterator, so removals made
 * through it are tracked too.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * HashSet with additional fields to keep track of changes to the set.
 */
public class ProxyHashSet extends HashSet
    implements ProxyCollection
{
    private final Class _elementType;
    private Object _pc = null;
    private String _fieldName = null;
    private ChangeManager _cm = null;

    public ProxyHashSet()
    {
        _elementType = null; // for deserialization only
    }

    public ProxyHashSet(Collection contents, Class elementType)
    {
        // The superclass copies the contents before they are checked, because the super call must
        // come first.
        super(contents);
        _elementType = elementType;

        // make sure we only have valid values
        Iterator itr = contents.iterator();
        while (itr.hasNext())
            Proxies.checkValue(itr.next(), _elementType);
    }

    public ProxyHashSet(Class elementType)
    {
        _elementType = elementType;
    }

    /**
     * The comparator is ignored; null contents give an empty set.
     */
    public ProxyCollection newInstance(Class elementType, Collection contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyHashSet(contents, elementType);
        else
            return new ProxyHashSet(elementType);
    }

    public Collection getCopy(Collection orig)
    {
        return new HashSet(orig);
    }

    public Comparator getComparator()
    {
        return null;
    }

    public void setOwner(Object pc, String fieldName)
    {
        _pc = pc;
        _fieldName = fieldName;
    }

    public ChangeManager getChangeManager()
    {
        return _cm;
    }

    public void setChangeManager(ChangeManager cm)
    {
        _cm = cm;
    }

    public Collection getRemoved()
    {
        return (_cm == null) ? null : _cm.getRemoved();
    }

    public Collection getAdded()
    {
        return (_cm == null) ? null : _cm.getAdded();
    }

    public boolean add(Object value)
    {
        Proxies.checkValue(value, _elementType);

        Proxies.makeDirty(_pc, _fieldName);
        // Only a real addition is reported; adding an element already present returns false and
        // records nothing.
        if (super.add(value)) {
            if (_cm != null)
                _cm.added(value);
            return true;
        }
        return false;
    }

    public boolean addAll(Collection values)
    {
        boolean added = false;
        Iterator itr = values.iterator();
        // The non-short-circuit |= means every element is still added after one succeeds. For
        // example, add(a) returning false and then add(b) returning true gives true.
        while (itr.hasNext())
            added |= add(itr.next());
        return added;
    }

    public void clear()
    {
        Proxies.makeDirty(_pc, _fieldName);
        // The set reports itself before super.clear runs, while it still holds its elements.
        if (_cm != null)
            _cm.removed(this);
        super.clear();
    }

    public Iterator iterator()
    {
        return new ProxyIterator(super.iterator(), _pc, _fieldName, _cm);
    }

    public boolean remove(Object o)
    {
        Proxies.makeDirty(_pc, _fieldName);
        if (super.remove(o)) {
            if (_cm != null)
                _cm.removed(o);
            return true;
        }
        return false;
    }

    public boolean removeAll(Collection c)
    {
        boolean removed = false;
        Iterator itr = c.iterator();
        while (itr.hasNext())
            removed |= remove(itr.next());
        return removed;
    }

    public boolean retainAll(Collection c)
    {
        boolean removed = false;
        // The superclass iterator is used and each dropped element is handled here, so the owner
        // is marked only when something is removed. With {a, b, c} and c = {a}, b and c are
        // removed and reported, and the result is true.
        Iterator itr = super.iterator();
        while (itr.hasNext()) {
            Object val = itr.next();
            if (!c.contains(val)) {
                Proxies.makeDirty(_pc, _fieldName);
                itr.remove();
                removed = true;
                if (_cm != null)
                    _cm.removed(val);
            }
        }
        return removed;
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes a plain HashSet copy in place of the proxy.
        return new HashSet(this);
    }
}
