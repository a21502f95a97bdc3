package com.belridex.util.ref;

import java.lang.ref.ReferenceQueue;

/**
 * A map with weak values.
 */
public class WeakValueMap
    extends RefValueMap
{
    /**
     * Constructs a WeakValueMap with default size and load factor.
     */
    public WeakValueMap()
    {
    }

    /**
     * Constructs a WeakValueMap with the given capacity.
     */
    public WeakValueMap(int size)
    {
        super(size);
    }

    /**
     * Constructs a WeakValueMap with the given capacity
     * and load factor.
     */
    public WeakValueMap(int size, float load)
    {
        super(size, load);
    }

    protected RefValue createRefValue(Object key, Object value, ReferenceQueue queue)
    {
        return new WeakValue(key, value, queue);
    }
}
