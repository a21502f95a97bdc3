package com.belridex.util.ref;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * A softly referenced value of a {@link SoftValueMap}; the reference is
 * enqueued with the key once the value has been collected.
 */
class SoftValue
    extends SoftReference
    implements RefValue
{
    private final Object _key;

    public SoftValue(Object key, Object value, ReferenceQueue queue)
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
