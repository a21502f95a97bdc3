package com.belridex.kodo.runtime;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * Utility class for holding persistent instance data.
 */
public class PCData
    implements Serializable
{
    public Object oid = null;
    public Class type = null;
    private Object[] _data = null;
    private Object _version = null;

    private transient BitSet _loaded = null;

    //////////////////////
    // Constructors
    //////////////////////

    public PCData (StateManagerImpl sm)
    {
        oid = sm.oid;
        type = sm.meta.getDescribedType ();
        int len = sm.meta.getFields ().length;
        _data = new Object[len];
        _loaded = new BitSet (len);
    }

    public PCData (Object oid, ClassMetaData meta)
    {
        this.oid = oid;
        this.type = meta.getDescribedType ();
        int len = meta.getFields ().length;
        _data = new Object[len];
        _loaded = new BitSet (len);
    }

    //////////////////////
    // Accessors
    //////////////////////

    /**
     * Return the underlying fields as an array of objects.
     */
    public Object[] getData ()
    {
        return _data;
    }

    /**
     * Accessor for the version.
     */
    public Object getVersion ()
    {
        return _version;
    }
    
    /**
     * Accessor to set the version.
     */
    public void setVersion (Object version)
    {
        _version = version;
    }

    /**
     * Return true iff our version matches the given state manager's version,
     * as determined by equals.
     */
    public boolean checkVersion (StateManagerImpl sm)
    {
        return (sm.getVersion () == null && _version == null)
            || (sm.getVersion () != null && sm.getVersion ().equals (_version));
    }

    /**
     * Load cached values into the given instance. Assumes that the
     * setting of loaded and dirty fields will be handled by the calling
     * code.
     *
     * @see #load(StateManagerImpl sm, Object conn, BitSet fields, boolean setVersion)
     */
    public void load (StateManagerImpl sm)
    {
        int len = _loaded.length ();
        BitSet fields = new BitSet (len);
        fields.or (_loaded);
        load (sm, null, fields, true);
    }

    /**
     * Load all cached values into the given instance. Assumes that the 
     * setting of loaded and dirty fields will be handled by the calling 
     * code.
     *
     * @param fields the fields the caller wants loaded
     * @param setVersion whether to also set the cached version into the
     * instance
     * @return the given fields that could not be loaded from this cached
     * instance
     */
    public BitSet load (StateManagerImpl sm, Object conn, BitSet fields, 
        boolean setVersion)
    {
        if (setVersion)
            sm.setVersion (_version);

        BitSet unloaded = new BitSet (fields.length ());
        unloaded.or (fields);

        FieldMetaData[] fmds = sm.meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            if (!_loaded.get (i))
                continue;

            unloaded.clear (i);
            int type = fmds[i].getTypeCode ();
            switch (type) 
            {
                case 0:
                    sm.storeBooleanField (i, (Boolean)_data[i]);
                    break;
                case 1: 
                    sm.storeByteField (i, (Byte)_data[i]);
                    break;
                case 2:
                    sm.storeCharField (i, (Character)_data[i]);
                    break;
                case 3:
                    sm.storeDoubleField (i, (Double)_data[i]);
                    break;
                case 4:
                    sm.storeFloatField (i, (Float)_data[i]);
                    break;
                case 5:
                    sm.storeIntField (i, (Integer)_data[i]);
                    break;
                case 6:
                    sm.storeLongField (i, (Long)_data[i]);
                    break;
                case 7:
                    sm.storeShortField (i, (Short)_data[i]);
                    break;
                case 8:
                    sm.storeStringField (i, (String)_data[i]);
                    break;
                case 9:
                    // never cached, so report it as unloaded
                    unloaded.set (i);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    sm.storeObjectField (i, getData (sm.pm, conn, _data[i], 
                        type));
                    break;
                case 10:
                    if (_data[i] == null)
                    {
                        sm.storeObjectField (i, null);
                        break;
                    }

                    List list = (List)_data[i];
                    Object array = Array.newInstance (fmds[i].getElementType (),
                        list.size ());
                    int j = 0;
                    for (Iterator iter = list.iterator (); iter.hasNext (); j++)
                    {
                        Array.set (array, j, getData (sm.pm, conn, iter.next (), 
                            fmds[i].getElementTypeCode ()));
                    }
                    sm.storeObjectField (i, array);
                    break;
                case 11:
                    if (_data[i] == null)
                    {
                        sm.storeObjectField (i, null);
                        break;
                    }

                    type = fmds[i].getElementTypeCode ();

                    // copy the collection
                    Collection collection = (Collection)_data[i];
                    Collection copy = new ArrayList (collection.size ());
                    Iterator ci = collection.iterator ();
                    while (ci.hasNext ())
                    {
                        copy.add (getData (sm.pm, conn, ci.next (), type));
                    }
                    sm.storeObjectField (i, copy);
                    break;
                case 12:
                    if (_data[i] == null)
                    {
                        sm.storeObjectField (i, null);
                        break;
                    }

                    int keyType = fmds[i].getKeyTypeCode ();
                    int valueType = fmds[i].getElementTypeCode ();

                    // copy the map
                    Map map = (Map)_data[i];
                    Map mcopy = new HashMap ();
                    Map.Entry entry;
                    Iterator mi = map.entrySet ().iterator ();
                    while (mi.hasNext ())
                    {
                        entry = (Map.Entry)mi.next ();
                        Object key = getData (sm.pm, conn, entry.getKey (), 
                            keyType);
                        Object value = getData (sm.pm, conn, entry.getValue (), 
                            valueType);
                        mcopy.put (key, value);
                    }
                    sm.storeObjectField (i, mcopy);
                    break;
            }
        }
        return unloaded;
    }

    /**
     * Store values into this cache. The set of loaded fields in the
     * given instance will be stored into the cache.
     * Assumes that the dirty field will be handled by the calling code.
     *
     * @see #store(StateManagerImpl sm, BitSet fields)
     */
    public void store (StateManagerImpl sm)
    {
        store (sm, sm.loaded);
    }

    /**
     * Store the given fields into this cache. Assumes that the setting
     * of loaded and dirty fields will be handled by the calling code.
     *
     * @see #store(StateManagerImpl sm)
     */
    public void store (StateManagerImpl sm, BitSet fields)
    {
        _version = sm.getNextVersion ();

        // update the loaded field set and the data array, but don't dereference
        // fields not loaded
        BitSet loaded = _loaded;
        Object[] data = _data;
        int len = fields.length ();
        for (int i = 0; i < len; i++)
        {
            if (fields.get (i))
            {
                loaded.set (i);
                data[i] = getCacheableValue (sm, i);
            }
        }
    }

    /**
     * Returns a representation of the field at the given index appropriate
     * for storing in a cache.
     *
     * <p>Persistence-capable values are stored as their object ids, dates
     * and locales are cloned, and arrays, collections and maps are copied.
     * Fields that cannot be cached yield null.</p>
     */
    private Object getCacheableValue (StateManagerImpl sm, int i)
    {
        FieldMetaData fmd = sm.meta.getFields ()[i];
        int type = fmd.getTypeCode ();
        if (!canCache (type, false))
            return null;
        
        Object value = fetchField (sm, i);
        if (value == null)
            return null;
        
        switch (type) 
        {
            case 10: 
                if (!canCache (fmd.getElementTypeCode (), true))
                    return null;

                int length = Array.getLength (value);
                List list = new ArrayList (length);
                for (int j = 0; j < length; j++)
                    list.add (getCacheableValue (Array.get (value, j), 
                        fmd.getElementTypeCode ()));
                return list;
            case 11:
                int elementType = fmd.getElementTypeCode (); 
                if (!canCache (elementType, true))
                    return null;
                Collection collection = (Collection)value;
                Collection copy = new ArrayList (collection.size ());
                Iterator ci = collection.iterator ();
                while (ci.hasNext ())
                    copy.add (getCacheableValue (ci.next (), elementType));
                return copy;
            case 12: 
                int keyType = fmd.getKeyTypeCode ();
                int valueType = fmd.getElementTypeCode ();
                if (!canCache (keyType, true) || !canCache (valueType, true))
                    return null;
                Map map = (Map)value;
                Map mcopy = new HashMap ();
                Map.Entry entry;
                Iterator mi = map.entrySet ().iterator ();
                while (mi.hasNext ())
                {
                    entry = (Map.Entry)mi.next ();
                    Object key = getCacheableValue (entry.getKey (), keyType);
                    Object mvalue = getCacheableValue (entry.getValue (), 
                        valueType);
                    mcopy.put (key, mvalue);
                }
                return mcopy;
            default: 
                return getCacheableValue (value, type);
        }
    }

    /**
     * Return a cacheable version of the given value.
     *
     * @see #getCacheableValue(StateManagerImpl sm, int i)
     */
    private Object getCacheableValue (Object value, int type)
    {
        switch (type)
        {
            case 10: 
            case 11: 
            case 12: 
                return null;
            case 13:
                return ((Date)value).clone ();
            case 25:
                return ((Locale)value).clone ();
            case 14:
                return JDOHelper.getObjectId (value);
        }
        return value;
    }

    /**
     * Return true if the given field can be cached.
     */
    private boolean canCache (int type, boolean nested)
    {
        switch (type)
        {
            case 9:
                return false;
            case 10:
            case 11:
            case 12:
                if (nested)
                    return false;
                // allow these fall through when not nested
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return true;
        }
        return false;
    }

    /**
     * Return the value of the given field, boxing primitive values.
     */
    private static Object fetchField (StateManagerImpl sm, int i)
    {
        switch (sm.meta.getFields ()[i].getTypeCode ())
        {
            case 0:
                return (sm.fetchBooleanField (i)) ? Boolean.TRUE : Boolean.FALSE;
            case 1:
                return new Byte (sm.fetchByteField (i));
            case 2:
                return new Character (sm.fetchCharField (i));
            case 3:
                return new Double (sm.fetchDoubleField (i));
            case 4:
                return new Float (sm.fetchFloatField (i));
            case 5:
                return new Integer (sm.fetchIntField (i));
            case 6:
                return new Long (sm.fetchLongField (i));
            case 7:
                return new Short (sm.fetchShortField (i));
            case 8:
                return sm.fetchStringField (i);
            default:
                return sm.fetchObjectField (i);
        }
    }

    /**
     * Return the field value for the given cached data. Object ids are
     * resolved to their instances, dates and locales are cloned, and
     * other values are returned as they are.
     */
    private Object getData (PersistenceManager pm, Object conn, Object value, 
        int type)
    {
        if (value == null)
            return null;

        switch (type)
        {
            case 14:
                return lookup (pm, conn, value);
            case 13:
                return ((Date)value).clone ();
            case 25:
                return ((Locale)value).clone ();
            default:
                return value;
        }
    }

    /**
     * Return an instance corresponding to the given oid.
     */
    private Object lookup (PersistenceManager pm, Object conn, Object oid)
    {
        if (oid == null)
            return null;

        return ((PersistenceManagerImpl)pm).getObjectById (oid, conn);
    }

    /**
     * Manually deserialize, to fake up the loaded BitSet.
     */
    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException, NotActiveException
    {
        in.defaultReadObject ();

        _loaded = new BitSet (_data.length);

        // mark every field as loaded
        for (int i = 0; i < _data.length; i++)
            _loaded.set (i);
    }
}
