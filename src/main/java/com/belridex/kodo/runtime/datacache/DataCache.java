package com.belridex.kodo.runtime.datacache;

/**
 * A cache of persistent instance data shared by the persistence managers
 * of a factory. Its values are the {@link com.belridex.kodo.runtime.PCData}
 * of instances, stored under their object ids. The implementation is named
 * by the DataCacheClass setting.
 */
public interface DataCache
{
    /**
     * Return the data cached for the given object id, or null.
     */
    public Object get(Object oid);

    /**
     * Cache the given data under the given object id.
     */
    public void put(Object oid, Object data);

    /**
     * Drop the data cached for the given object id.
     */
    public void remove(Object oid);

    /**
     * Drop all cached data.
     */
    public void clear();
}
