/*
 * Wraps an iterator so that removing through it marks the owner dirty and reports the removed
 * element to an optional ChangeManager.
 */
package com.belridex.kodo.util;

import java.util.Iterator;

public class ProxyIterator
    implements Iterator
{
    private final Iterator _itr;
    private final Object _pc;
    private final String _fieldName;
    private final ChangeManager _cm;
    /**
     * Holds the element from the latest next call, which remove reports after the backing iterator
     * has removed it.
     */
    private Object _last = null;

    public ProxyIterator(Iterator itr, Object pc, String fieldName,
        ChangeManager cm)
    {
        _itr = itr;
        _pc = pc;
        _fieldName = fieldName;
        _cm = cm;
    }

    public boolean hasNext()
    {
        return _itr.hasNext();
    }

    public Object next()
    {
        _last = _itr.next();
        return _last;
    }

    public void remove()
    {
        Proxies.makeDirty(_pc, _fieldName);
        _itr.remove();

        if (_cm != null)
            _cm.removed(_last);
    }
}
