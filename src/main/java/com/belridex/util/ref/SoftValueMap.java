package com.belridex.util.ref;

import java.lang.ref.ReferenceQueue;

/**
 * A map with soft values.
 */
public class SoftValueMap
    extends RefValueMap
{
    /**
     * Constructs a SoftValueMap with default size and load factor.
     */
    public SoftValueMap()
    {
    }

    /**
     * Constructs a SoftValueMap with the given capacity.
     */
    public SoftValueMap(int size)
    {
        super(size);
    }

    /**
     * Constructs a SoftValueMap with the given capacity
     * and load factor.
     */
    public SoftValueMap(int size, float load)
    {
        super(size, load);
    }

    protected RefValue createRefValue(Object key, Object value, ReferenceQueue queue)
    {
        return new SoftValue(key, value, queue);
    }
}
