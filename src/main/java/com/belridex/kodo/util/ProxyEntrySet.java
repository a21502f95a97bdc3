/*
 * Wraps a map's entry set so that changes made through it reach the owning object and an optional
 * ChangeManager. Each mutation first calls Proxies.makeDirty with the owner and field name. A
 * successful change then passes the entry's key, not the entry, to the change manager. Size and
 * iteration read straight from the wrapped set.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyEntrySet extends AbstractSet
    implements Serializable
{
    private final Set _set;
    private final Object _pc;
    private final String _fieldName;
    private final Class _keyType;
    private final Class _valueType;
    private final ChangeManager _cm;

    public ProxyEntrySet(Set set, Object pc, String fieldName, Class keyType,
        Class valueType, ChangeManager cm)
    {
        _set = set;
        _pc = pc;
        _fieldName = fieldName;
        _keyType = keyType;
        _valueType = valueType;
        _cm = cm;
    }

    public int size()
    {
        return _set.size();
    }

    public boolean add(Object o)
    {
        // The argument is cast to an entry, and its key and value are checked against the declared
        // types before the owner is marked or the set is touched.
        Map.Entry e = (Map.Entry) o;
        Proxies.checkValue(e.getKey(), _keyType);
        Proxies.checkValue(e.getValue(), _valueType);

        Proxies.makeDirty(_pc, _fieldName);
        // The key is reported only when the wrapped set reports a real addition; a duplicate entry
        // returns false and records nothing.
        if (_set.add(o)) {
            if (_cm != null)
                _cm.added(e.getKey());
            return true;
        }

        return false;
    }

    public Iterator iterator()
    {
        return new Iterator() {
            private Iterator _itr = _set.iterator();
            private Map.Entry _last = null;

            public boolean hasNext()
            {
                return _itr.hasNext();
            }

            public Object next()
            {
                _last = (Map.Entry) _itr.next();
                return _last;
            }

            // The owner is marked dirty, the backing iterator removes the entry, and then the key
            // of the entry last returned by next is reported.
            public void remove()
            {
                Proxies.makeDirty(_pc, _fieldName);
                _itr.remove();
                if (_cm != null)
                    _cm.removed(_last.getKey());
            }
        };
    }

    /**
     * Serialization writes the wrapped set in place of this view, so the proxy's own fields are
     * not written.
     */
    protected Object writeReplace()
        throws ObjectStreamException
    {
        return _set;
    }
}
