package com.belridex.kodo.util;

import com.belridex.util.ref.SoftValueMap;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map that holds its most recently used values with hard references, up
 * to a given number, and the others with soft references, so that the
 * garbage collector may drop them when memory runs low. Getting a soft
 * value makes it hard again.
 */
public class CacheMap extends AbstractMap
{
    private final int _size;
    private final Map _soft = new SoftValueMap();
    private final Map _hard;

    /**
     * @param size the number of values held hard
     */
    public CacheMap(int size)
    {
        _size = size;
        _hard = new LinkedHashMap(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                if (size() <= _size)
                    return false;
                _soft.put(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    public Object get(Object key)
    {
        if (_hard.containsKey(key))
            return _hard.get(key);

        Object val = _soft.remove(key);
        if (val != null)
            _hard.put(key, val);
        return val;
    }

    public boolean containsKey(Object key)
    {
        return _hard.containsKey(key) || _soft.containsKey(key);
    }

    public Object put(Object key, Object value)
    {
        Object old = _soft.remove(key);
        Object hard = _hard.put(key, value);
        return (hard != null) ? hard : old;
    }

    public Object remove(Object key)
    {
        Object old = _soft.remove(key);
        Object hard = _hard.remove(key);
        return (hard != null) ? hard : old;
    }

    public void clear()
    {
        _soft.clear();
        _hard.clear();
    }

    public int size()
    {
        return _hard.size() + _soft.size();
    }

    /**
     * A snapshot of the entries; changing it does not change the map.
     */
    public Set entrySet()
    {
        Map all = new HashMap(_soft);
        all.putAll(_hard);
        return all.entrySet();
    }
}
