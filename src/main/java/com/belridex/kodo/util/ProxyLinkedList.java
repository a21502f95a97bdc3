/*
 * A LinkedList that checks each new element against the declared element type and calls
 * Proxies.makeDirty with its owner and field name before every change. It keeps no ChangeManager,
 * so it records that the field changed but not which elements changed. Its iterators are proxies
 * as well: iterator gives ProxyIterator a null manager, and the list iterators are wrapped in
 * ProxyListIterator so that set, add and remove through them are checked and marked.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * LinkedList with additional fields to keep track of changes to the list.
 */
public class ProxyLinkedList extends LinkedList
    implements ProxyCollection
{
    private final Class _elementType;
    private Object _pc = null;
    private String _fieldName = null;

    public ProxyLinkedList()
    {
        _elementType = null; // for deserialization only
    }

    public ProxyLinkedList(Collection contents, Class elementType)
    {
        // The superclass copies the contents before they are checked, since the super call has to
        // come first.
        super(contents);
        _elementType = elementType;

        // make sure we have valid values
        Iterator itr = contents.iterator();
        while (itr.hasNext())
            Proxies.checkValue(itr.next(), _elementType);
    }

    public ProxyLinkedList(Class elementType)
    {
        _elementType = elementType;
    }

    /**
     * A list keeps insertion order, so the comparator is unused; null contents give an empty list.
     */
    public ProxyCollection newInstance(Class elementType, Collection contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyLinkedList(contents, elementType);
        else
            return new ProxyLinkedList(elementType);
    }

    public Collection getCopy(Collection orig)
    {
        return new LinkedList(orig);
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

    /**
     * Each single-element insert checks the value first, then marks the owner dirty, then
     * delegates; add, addFirst and addLast follow the same order.
     */
    public void add(int index, Object value)
    {
        Proxies.checkValue(value, _elementType);
        Proxies.makeDirty(_pc, _fieldName);
        super.add(index, value);
    }

    public boolean add(Object value)
    {
        Proxies.checkValue(value, _elementType);
        Proxies.makeDirty(_pc, _fieldName);
        return super.add(value);
    }

    public void addFirst(Object value)
    {
        Proxies.checkValue(value, _elementType);
        Proxies.makeDirty(_pc, _fieldName);
        super.addFirst(value);
    }

    public void addLast(Object value)
    {
        Proxies.checkValue(value, _elementType);
        Proxies.makeDirty(_pc, _fieldName);
        super.addLast(value);
    }

    /**
     * All elements are checked before the owner is marked or the list is touched. An empty
     * collection marks nothing and adds nothing.
     */
    public boolean addAll(int index, Collection values)
    {
        Iterator itr = values.iterator();
        while (itr.hasNext())
            Proxies.checkValue(itr.next(), _elementType);

        if (values.size() > 0)
            Proxies.makeDirty(_pc, _fieldName);
        return super.addAll(index, values);
    }

    /**
     * Follows the same order as the indexed form: check every element, mark dirty only if the
     * collection is non-empty, then append.
     */
    public boolean addAll(Collection values)
    {
        Iterator itr = values.iterator();
        while (itr.hasNext())
            Proxies.checkValue(itr.next(), _elementType);

        if (values.size() > 0)
            Proxies.makeDirty(_pc, _fieldName);
        return super.addAll(values);
    }

    public void clear()
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.clear();
    }

    /**
     * No change manager exists here, so the iterator gets null and removals through it only mark
     * the owner dirty.
     */
    public Iterator iterator()
    {
        return new ProxyIterator(super.iterator(), _pc, _fieldName, null);
    }

    public ListIterator listIterator()
    {
        return new ProxyListIterator(super.listIterator(), _pc, _fieldName,
            _elementType);
    }

    public ListIterator listIterator(int index)
    {
        return new ProxyListIterator(super.listIterator(index), _pc,
            _fieldName, _elementType);
    }

    public Object remove(int index)
    {
        Proxies.makeDirty(_pc, _fieldName);
        return super.remove(index);
    }

    public boolean remove(Object o)
    {
        Proxies.makeDirty(_pc, _fieldName);
        return super.remove(o);
    }

    public Object removeFirst()
    {
        Proxies.makeDirty(_pc, _fieldName);
        return super.removeFirst();
    }

    public Object removeLast()
    {
        Proxies.makeDirty(_pc, _fieldName);
        return super.removeLast();
    }

    /**
     * An empty argument cannot remove anything, so the dirty mark is skipped. Otherwise the owner
     * is marked even if no element matches.
     */
    public boolean removeAll(Collection c)
    {
        if (c.size() > 0)
            Proxies.makeDirty(_pc, _fieldName);
        return super.removeAll(c);
    }

    /**
     * The owner is marked even for an empty argument, because retaining nothing empties a
     * non-empty list.
     */
    public boolean retainAll(Collection c)
    {
        Proxies.makeDirty(_pc, _fieldName);
        return super.retainAll(c);
    }

    /**
     * The replacement is checked like any added element before the owner is marked.
     */
    public Object set(int index, Object element)
    {
        Proxies.checkValue(element, _elementType);
        Proxies.makeDirty(_pc, _fieldName);
        return super.set(index, element);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes a plain LinkedList copy instead of the proxy.
        return new LinkedList(this);
    }
}
