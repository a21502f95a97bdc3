package com.belridex.kodo.util;

/**
 * A second class object that dirties the field of its owning persistent
 * instance when it changes.
 */
public interface Proxy
{
    /**
     * Set the persistent instance that owns this proxy and the name of
     * the field that holds it; a null instance detaches the proxy.
     */
    public void setOwner(Object pc, String fieldName);
}
