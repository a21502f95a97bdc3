/*
 * Abstract base for JDO object-id field managers in which every fetch and store method throws
 * JDOFatalInternalException. A subclass overrides just the callbacks it expects to receive, so any
 * call it did not plan for fails at once instead of silently reading or writing a default value.
 * No state is kept here.
 */
package com.belridex.kodo.runtime;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

/**
 * A base {@link PersistenceCapable.ObjectIdFieldManager} class that throws a fatal internal exception for all methods.
 * 一个PersistenceCapable.ObjectIdFieldManager的基类，对所有方法抛出fatal internal exception。
 *
 */
abstract class FieldManager // 抽象类 // 实现接口PersistenceCapable.ObjectIdFieldManager
    implements PersistenceCapable.ObjectIdFieldManager
{
    /**
     * Fetch methods supply key field values by field number; none is implemented here, so a
     * subclass that only consumes values fails if asked to supply one.
     */
    public boolean fetchBooleanField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public byte fetchByteField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public char fetchCharField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public double fetchDoubleField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public float fetchFloatField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public int fetchIntField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public long fetchLongField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public Object fetchObjectField(int field)
    {
	    throw new JDOFatalInternalException();
    }

    public short fetchShortField(int field)
    {
        throw new JDOFatalInternalException();
    }

    public String fetchStringField(int field)
    {
        throw new JDOFatalInternalException();
    }

    /**
     * Store methods receive each field's current value by field number; like the fetch methods,
     * all of them throw until a subclass overrides them.
     */
    public void storeBooleanField(int field, boolean curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeByteField(int field, byte curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeCharField(int field, char curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeDoubleField(int field, double curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeFloatField(int field, float curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeIntField(int field, int curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeLongField(int field, long curVal)
    {
        throw new JDOFatalInternalException();
    }

    /**
     * Object-typed values, including references and wrapper types, arrive here, while String has
     * its own method below.
     */
    public void storeObjectField(int field, Object curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeShortField(int field, short curVal)
    {
        throw new JDOFatalInternalException();
    }

    public void storeStringField(int field, String curVal)
    {
        throw new JDOFatalInternalException();
    }
}
