package com.belridex.util.ref;

import java.lang.ref.ReferenceQueue;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base class for maps that have any type of references values.
 * Wraps a {@link HashMap} whose values are {@link RefValue} objects and
 * removes the keys of expired references.
 */
public abstract class RefValueMap
    implements Map
{
    Map _map = null;
    ReferenceQueue _queue = new ReferenceQueue();

    public RefValueMap()
    {
        _map = new HashMap();
    }

    public RefValueMap(int initial)
    {
        _map = new HashMap(initial);
    }

    public RefValueMap(int initial, float load)
    {
        _map = new HashMap(initial, load);
    }

    public void clear()
    {
        _map.clear();
    }

    public boolean containsKey(Object key)
    {
        return _map.containsKey(key);
    }

    public boolean containsValue(Object value)
    {
        return values().contains(value);
    }

    public Set entrySet()
    {
        return new EntrySet(this);
    }

    public boolean equals(Object other)
    {
        return _map.equals(other);
    }

    /**
     * Retrieves the value from this map, stored as a {@link RefValue}.
     * Simply retrieves the internal {@link RefValue} object and calls
     * {@link RefValue#getValue} to derefence it.  Translates by returning
     * null, since the {@link RefValue} inside may have already expired.
     */
    public Object get(Object key)
    {
        RefValue val = (RefValue) _map.get(key);

        if (val == null)
            return null;
        else
            return val.getValue(); // could be null if refvalue is expired
    }

    public boolean isEmpty()
    {
        return _map.isEmpty();
    }

    public Set keySet()
    {
        return _map.keySet();
    }

    /**
     * Overridden implementation that converts all put values to
     * a {@link RefValue} object via a call to {@link #createRefValue}.
     * If an 'old value' is returned, obtain the value it wraps.
     */
    public Object put(Object key, Object value)
    {
        removeExpired();

        RefValue replaced = putFilter(key, value);

        if (replaced == null)
            return null;
        else
            return replaced.getValue();
    }

    /**
     * Overridden implementation that converts all map values to
     * a {@link RefValue} object via a call to {@link #createRefValue}.
     */
    public void putAll(Map map)
    {
        removeExpired();

        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            putFilter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Puts the specified value and filters it as a RefValue.
     * @param value value to wrap in a RefValue; null is stored as is
     */
    private RefValue putFilter(Object key, Object value)
    {
        if (value == null)
            return (RefValue) _map.put(key, value);
        else
            return (RefValue) _map.put(key, createRefValue(key, value, _queue));
    }

    public Object remove(Object key)
    {
        removeExpired();

        RefValue val = (RefValue) _map.remove(key);

        if (val == null)
            return null;
        else
            return val.getValue();
    }

    public int size()
    {
        return _map.size();
    }

    public Collection values()
    {
        return new ValueCollection(this);
    }

    /**
     * Subclasses should return a specific RefValue implementation (weak/soft).
     * @param key a key representing the value
     * @param value the non-null value
     * @param queue the ref queue associated with this map
     */
    protected abstract RefValue createRefValue(Object key, Object value,
        ReferenceQueue queue);

    /**
     * Clear out all expired values.
     */
    private void removeExpired()
    {
        RefValue value;

        while ((value = (RefValue) _queue.poll()) != null)
            if (_map.get(value.getKey()) == value)
                _map.remove(value.getKey());
    }

    /**
     * [private] Map entry substitute to filter RefValue objects.
     */
    private class MapEntry
        implements Map.Entry
    {
        Map.Entry _entry = null;

        /**
         * Construct entry with passed in entry.
         */
        public MapEntry(Map.Entry entry)
        {
            _entry = entry;
        }

        public Object getKey()
        {
            return _entry.getKey();
        }
        
        /**
         * Gets the value of the underlying entry as a RefValue and then
         * derefernces the vaue to obtain the actual value associated with the
         * key.  May return null if the reference expired.
         */
        public Object getValue()
        {
            RefValue val = (RefValue) _entry.getValue();

            if (val == null)
                return null;
            else
                return val.getValue(); // could be null if refvalue is expired
        }

        /**
         * Derefreces the old value obtained from the underlying
         * entry as a ref value and then returns the actual value associated
         * with the key.
         */
        public Object setValue(Object value)
        {
            RefValue val;

            if (value == null)
                val = (RefValue) _entry.setValue(null);
            else
                val = (RefValue) _entry.setValue(
                    createRefValue(_entry.getKey(), value, _queue));

            if (val == null)
                return null;
            else
                return val.getValue();
        }
    }

    /**
     * [private] Entry set wrapper for the ref value map.
     */
    private static class EntrySet
        extends AbstractSet
    {
        final RefValueMap map;

        public EntrySet(RefValueMap map)
        {
            this.map = map;
        }

        public int size()
        {
            return map.size();
        }

        public boolean add(Object o)
        {
            Map.Entry entry = (Map.Entry) o;
            boolean containsKey = map.containsKey(entry.getKey());

            map.put(entry.getKey(), entry.getValue());

            return containsKey;
        }

        public Iterator iterator()
        {
            return new Iterator()
            {
                Iterator _iter = map._map.entrySet().iterator();

                public boolean hasNext()
                {
                    return _iter.hasNext();
                }

                public Object next()
                {
                    return map.new MapEntry((Map.Entry) _iter.next());
                }

                public void remove()
                {
                    _iter.remove();
                }
            };
        }
    }

    /**
     * [private] Value collection wrapper for the ref value map.
     */
    private static class ValueCollection
        extends AbstractCollection
    {
        final RefValueMap map;

        public ValueCollection(RefValueMap map)
        {
            this.map = map;
        }

        public int size()
        {
            return map.size();
        }

        public Iterator iterator()
        {
            return new Iterator()
            {
                private Iterator _iter = map._map.values().iterator();

                public boolean hasNext()
                {
                    return _iter.hasNext();
                }

                /**
                 * Converts next RefValue into an object.
                 */
                public Object next()
                {
                    RefValue val = (RefValue) _iter.next();

                    if (val == null)
                        return null;
                    else
                        return val.getValue();
                }

                public void remove()
                {
                    _iter.remove();
                }
            };
        }
    }
}
