package com.belridex.util.ref;

/**
 * An interface for values in {@link RefValueMap}.  In addition to
 * exposing the value through {@link #getValue}, the interface
 * allows the parent map to identify the key associated with the
 * value.
 */
interface RefValue
{
    public Object getKey();

    public Object getValue();
}
