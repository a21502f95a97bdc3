/*
 * Declares the factory for copies and owner-bound proxies of dates, collections, maps and arrays.
 * Each method takes the owning object and field name so that its result can be tied to that field.
 */
package com.belridex.kodo.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * <p>Manager that returns appropriately configured copies and proxies
 *  of collections, maps, and dates.</p>
 */
public interface ProxyManager
{
	public Date getDateCopy(Date orig, Object pc, String fieldName);

	public Collection getCollectionCopy(Collection orig, Object pc, String fieldName);

	public Map getMapCopy(Map orig, Object pc, String fieldName);

	/**
	 * Arrays are passed and returned as Object because no single array type covers them all.
	 */
	public Object getArrayCopy(Object orig, Object pc, String fieldName);

	public ProxyDate getDateProxy(Date date, Object pc, String fieldName);

	public ProxyCollection getCollectionProxy(Class elementType,
        Class collectionType, Collection contents, Comparator compare,
        Object pc, String fieldName);

	public ProxyMap getMapProxy(Class keyType, Class valueType, Class mapType,
        Map contents, Comparator compare, Object pc, String fieldName);
}
