package com.belridex.kodo.runtime.datacache;

import com.belridex.kodo.runtime.PCData;

/**
 * A cache of persistent instance data shared by the persistence managers
 * of a factory. Its values are the {@link PCData}
 * of instances, stored under their object ids. The implementation is named
 * by the DataCacheClass setting; a {@link DataCacheStoreManager} serves
 * loads from it and stores the committed instances in it.
 */
public interface DataCache
{
    /**
     * Return the data cached for the given object id, or null.
     */
    public PCData get(Object oid);

    /**
     * Cache the given data under the given object id.
     */
    public void put(Object oid, PCData data);

    /**
     * Drop the data cached for the given object id.
     */
    public void remove(Object oid);
}
