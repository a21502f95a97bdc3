/*
 * A Hashtable whose mutators call Proxies.makeDirty with the owner and field name, check keys and
 * values against the declared types, and record affected keys in a ChangeManager when one is set.
 * The owner and manager start null and are filled in by setOwner and setChangeManager. The keySet,
 * values and entrySet views are proxies over the superclass views with the same owner, field name
 * and manager, so edits made through them are tracked as well.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ProxyHashtable extends Hashtable
    implements ProxyMap
{
    private final Class _valueType;
    private final Class _keyType;
    private Object _pc = null;
    private String _fieldName = null;
    private ChangeManager _cm = null;
    
    public ProxyHashtable()
    {
        _keyType = null; // for deserialization only
        _valueType = null; // for deserialization only
    }

    public ProxyHashtable(Map m, Class keyType, Class valueType)
    {
        // The superclass copies the entries first and they are checked afterwards, since the super
        // call must come first.
        super(m);
        _keyType = keyType;
        _valueType = valueType;

        // make sure we have valid keys and values
        Iterator itr = m.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            Proxies.checkValue(entry.getKey(), _keyType);
            Proxies.checkValue(entry.getValue(), _valueType);
        }
    }

    public ProxyHashtable(Class keyType, Class valueType)
    {
        _keyType = keyType;
        _valueType = valueType;
    }

    /**
     * A Hashtable has no ordering, so the comparator is unused; null contents give an empty table.
     */
    public ProxyMap newInstance(Class keyType, Class valueType, Map contents,
        Comparator compare)
    {
        if (contents != null)
            return new ProxyHashtable(contents, keyType, valueType);
        else
            return new ProxyHashtable(keyType, valueType);
    }

    /**
     * Returns a plain Hashtable copy with no owner or tracking attached.
     */
    public Map getCopy(Map orig)
    {
        return new Hashtable(orig);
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

    public void clear()
    {
        Proxies.makeDirty(_pc, _fieldName);
        // The live key view is reported before super.clear, while it still holds the keys.
        if (_cm != null)
            _cm.removed(super.keySet());
        super.clear();
    }

    /**
     * The views capture the owner, field name and manager when created, so views made before
     * setOwner keep the earlier values.
     */
    public Set keySet()
    {
        return new ProxyKeySet(super.keySet(), _pc, _fieldName, _cm);
    }

    public Collection values()
    {
        return new ProxyValueCollection(super.values(), super.entrySet(),
            _pc, _fieldName, _cm);
    }

    public Set entrySet()
    {
        return new ProxyEntrySet(super.entrySet(), _pc, _fieldName, _keyType,
            _valueType, _cm);
    }

    public Object put(Object key, Object value)
    {
        Proxies.checkValue(key, _keyType);
        Proxies.checkValue(value, _valueType);

        Proxies.makeDirty(_pc, _fieldName);
        if (_cm != null) {
            // The containsKey check comes before super.put, so it reflects the old mapping. Given
            // {a=1}, put(a, 2) records removed(a) and added(a) and returns 1.
            if (containsKey(key))
                _cm.removed(key);
            _cm.added(key);
        }
        return super.put(key, value);
    }

    public void putAll(Map m)
    {
        // don't call super because we need to mark ourself
        // dirty each time we add key/values
        Iterator itr = m.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    public Object remove(Object key)
    {
        Proxies.makeDirty(_pc, _fieldName);
        if (_cm != null && containsKey(key))
            _cm.removed(key);
        return super.remove(key);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        // Serialization writes a plain Hashtable copy instead of the proxy.
        return new Hashtable(this);
    }
}
