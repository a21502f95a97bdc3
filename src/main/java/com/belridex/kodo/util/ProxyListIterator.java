/*
 * Wraps a list iterator so that set, add and remove check any new element against a declared type
 * and mark the owner dirty. Movement and index queries pass straight through.
 */
package com.belridex.kodo.util;

import java.util.ListIterator;

public class ProxyListIterator
    implements ListIterator
{
    private final ListIterator _iter;
    private final Object _pc;
    private final String _fieldName;
    /**
     * The element type that values given to set and add are checked against.
     */
    private final Class _type;
    
    public ProxyListIterator(ListIterator iter, Object pc, String fieldName,
        Class type)
    {
        _iter = iter;
        _pc = pc;
        _fieldName = fieldName;
        _type = type;
    }

    public boolean hasNext()
    {
        return _iter.hasNext();
    }

    public int nextIndex()
    {
        return _iter.nextIndex();
    }

    public Object next()
    {
        return _iter.next();
    }

    public boolean hasPrevious()
    {
        return _iter.hasPrevious();
    }

    public int previousIndex()
    {
        return _iter.previousIndex();
    }

    public Object previous()
    {
        return _iter.previous();
    }

    public void set(Object o)
    {
        Proxies.checkValue(o, _type);
        Proxies.makeDirty(_pc, _fieldName);
        _iter.set(o);
    }

    public void add(Object o)
    {
        Proxies.checkValue(o, _type);
        Proxies.makeDirty(_pc, _fieldName);
        _iter.add(o);
    }

    /**
     * Removal needs no type check, only the dirty mark before delegating; no change manager is
     * involved.
     */
    public void remove()
    {
        Proxies.makeDirty(_pc, _fieldName);
        _iter.remove();
    }
}
