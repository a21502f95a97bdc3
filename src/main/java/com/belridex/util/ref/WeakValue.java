package com.belridex.util.ref;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weakly referenced value of a {@link WeakValueMap}; the reference is
 * enqueued with the key once the value has been collected.
 */
class WeakValue
    extends WeakReference
    implements RefValue
{
    private final Object _key;

    public WeakValue(Object key, Object value, ReferenceQueue queue)
    {
        super(value, queue);
        _key = key;
    }

    public Object getKey()
    {
        return _key;
    }

    public Object getValue()
    {
        return get();
    }
}
