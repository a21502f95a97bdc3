package com.belridex.kodo.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * The default {@link ProxyManager}. It proxies a field of a declared type
 * that one of the proxy classes can stand in for: a Collection or List
 * gets a {@link ProxyLinkedList}, a Set a {@link ProxyHashSet}, a Map a
 * {@link ProxyHashMap}, a Hashtable a {@link ProxyHashtable}. For other
 * types there is no proxy and null is returned.
 * With the TrackChanges property on (the default), the set and map
 * proxies also record their changes (see {@link ChangeTracker}).
 */
public class SimpleProxyManager
    implements ProxyManager
{
    private static final Object[] COLLECTIONS = new Object[]{
        new ProxyLinkedList(), new ProxyHashSet() };
    private static final Object[] COLLECTIONS_CT = new Object[]{
        new ProxyLinkedList(), new ProxyHashSetCT() };
    private static final Object[] MAPS = new Object[]{
        new ProxyHashMap(), new ProxyHashtable() };
    private static final Object[] MAPS_CT = new Object[]{
        new ProxyHashMapCT(), new ProxyHashtableCT() };

    private static Localizer _loc = Localizer.forPackage
        (SimpleProxyManager.class);

    private boolean _trackChanges = true;

    /**
     * Whether the set and map proxies record their changes.
     */
    public void setTrackChanges(boolean track)
    {
        _trackChanges = track;
    }

    public Date getDateCopy(Date orig, Object pc, String fieldName)
    {
        return (orig == null) ? null : new Date(orig.getTime());
    }

    public Collection getCollectionCopy(Collection orig, Object pc,
        String fieldName)
    {
        if (orig instanceof ProxyCollection)
            return ((ProxyCollection) orig).getCopy(orig);
        if (orig == null)
            return null;

        Collection copy = (Collection) newInstance(orig.getClass());
        copy.addAll(orig);
        return copy;
    }

    public Map getMapCopy(Map orig, Object pc, String fieldName)
    {
        if (orig instanceof ProxyMap)
            return ((ProxyMap) orig).getCopy(orig);
        if (orig == null)
            return null;

        Map copy = (Map) newInstance(orig.getClass());
        copy.putAll(orig);
        return copy;
    }

    public Object getArrayCopy(Object orig, Object pc, String fieldName)
    {
        if (orig == null)
            return null;

        int len = Array.getLength(orig);
        Object copy = Array.newInstance(orig.getClass().getComponentType(),
            len);
        System.arraycopy(orig, 0, copy, 0, len);
        return copy;
    }

    public ProxyDate getDateProxy(Date date, Object pc, String fieldName)
    {
        if (date == null)
            return null;

        ProxyDate proxy = new ProxyDate(date.getTime());
        proxy.setOwner(pc, fieldName);
        return proxy;
    }

    public ProxyCollection getCollectionProxy(Class elementType,
        Class collectionType, Collection contents, Comparator compare,
        Object pc, String fieldName)
    {
        ProxyCollection proto = (ProxyCollection) findPrototype
            ((_trackChanges) ? COLLECTIONS_CT : COLLECTIONS, collectionType);
        if (proto == null)
            return null;

        ProxyCollection proxy = proto.newInstance(elementType, contents,
            compare);
        proxy.setOwner(pc, fieldName);
        return proxy;
    }

    public ProxyMap getMapProxy(Class keyType, Class valueType, Class mapType,
        Map contents, Comparator compare, Object pc, String fieldName)
    {
        ProxyMap proto = (ProxyMap) findPrototype
            ((_trackChanges) ? MAPS_CT : MAPS, mapType);
        if (proto == null)
            return null;

        ProxyMap proxy = proto.newInstance(keyType, valueType, contents,
            compare);
        proxy.setOwner(pc, fieldName);
        return proxy;
    }

    /**
     * Return the first prototype that a field of the given type can hold.
     */
    private static Object findPrototype(Object[] protos, Class type)
    {
        for (int i = 0; i < protos.length; i++)
            if (type.isInstance(protos[i]))
                return protos[i];
        return null;
    }

    /**
     * Return a new, empty instance of the given collection or map class.
     */
    private static Object newInstance(Class type)
    {
        try {
            return type.newInstance();
        } catch (Exception e) {
            throw new JDOUserException(_loc.get("no-copy", type.getName()),
                e);
        }
    }
}
