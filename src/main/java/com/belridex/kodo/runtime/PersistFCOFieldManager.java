package com.belridex.kodo.runtime;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * <P>A utility class for making first class Objects persistent
 * through inter-object state managers.</P>
 *
 */
class PersistFCOFieldManager
    extends FieldManager
{
    private PersistenceManagerImpl _pm = null;
    private ClassMetaData _meta = null;

    /**
     * <P>Initializes the FieldManager class with the given PersistenceManager
     * and class metadata.</P>
     */
    public PersistFCOFieldManager (ClassMetaData meta,
        PersistenceManagerImpl pm)
    {
        _meta = meta;
        _pm = pm;
    }

    /** Stub method. */
    public void storeBooleanField (int field, boolean curVal)
    {
    }

    /** Stub method. */
    public void storeByteField (int field, byte curVal)
    {
    }

    /** Stub method. */
    public void storeCharField(int field, char curVal)
    {
    }

    /** Stub method. */
    public void storeDoubleField(int field, double curVal)
    {
    }

    /** Stub method. */
    public void storeFloatField(int field, float curVal)
    {
    }

    /** Stub method. */
    public void storeIntField(int field, int curVal)
    {
    }

    /** Stub method. */
    public void storeLongField(int field, long curVal)
    {
    }

    /**
     * <P>Makes the first-class objects referenced by the field at the
     * given index persistent.</P>
     */
    public void storeObjectField(int field, Object curVal)
    {
        if (curVal == null)
            return;
        FieldMetaData fmd = _meta.getField (field);
        switch (fmd.getTypeCode ())
        {
            case 10:
                if (fmd.getElementTypeCode () == 14)
                    storeFirstClassArray ((Object[])curVal);
                break;
            case 11:
                if (fmd.getElementTypeCode () == 14)
                    storeFirstClassCollection ((Collection)curVal);
                break;
            case 12:
                boolean keys = (fmd.getKeyTypeCode () == 14);
                boolean values = (fmd.getElementTypeCode () == 14);
                if (keys || values)
                    storeFirstClassMap ((Map)curVal, keys, values);
                break;
            case 14:
                storeFirstClassObject (curVal);
                break;
            default:
        }
    }

    /** Stub method. */
    public void storeShortField(int field, short curVal)
    {
    }

    /** Stub method. */
    public void storeStringField(int field, String curVal)
    {
    }

    /**
     * <P>Use the PersistenceManager to make the object persistent,
     * since it is a first-class object.</P>
     */
    private void storeFirstClassObject(Object curVal)
    {
        _pm.makePersistentFilter(curVal);
    }

    /**
     * <P>Use the PersistenceManager to make the objects persistent,
     * since they are first-class objects.</P>
     */
    private void storeFirstClassArray(Object[] curVal)
    {
        for (int i = 0; i < curVal.length; i++)
            _pm.makePersistentFilter(curVal[i]);
    }

    /**
     * <P>Use the PersistenceManager to make the objects persistent,
     * since they are first-class objects.</P>
     */
    private void storeFirstClassCollection(Collection curVal)
    {
        Iterator itr = curVal.iterator();
        while (itr.hasNext())
        {
            _pm.makePersistentFilter(itr.next());
        }
    }

    private void storeFirstClassMap (Map curVal, boolean key, boolean element)
    {
        if (key)
            storeFirstClassCollection (curVal.keySet ());
        if (element)
            storeFirstClassCollection (curVal.values ());
    }
}
