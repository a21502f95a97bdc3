/*
 * A Date whose setters mark the owner's field dirty and then change the value; with no owner set,
 * they act as plain Date setters. When serialized, it is written as a plain Date of the same time,
 * so the copy carries no owner.
 */
package com.belridex.kodo.util;

import java.io.ObjectStreamException;
import java.util.Date;

/**
 * Date that dirties its owner when it is changed.
 */
public class ProxyDate extends Date
    implements Proxy
{
    private Object _pc = null;
    private String _fieldName = null;

    public ProxyDate(long time)
    {
        super(time);
    }

    public void setOwner(Object pc, String fieldName)
    {
        _pc = pc;
        _fieldName = fieldName;
    }

    public void setTime(long time)
    {
        // Dirtying comes first, so if marking the owner throws, the time is left as it was.
        Proxies.makeDirty(_pc, _fieldName);
        super.setTime(time);
    }

    public void setYear(int year)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setYear(year);
    }

    public void setMonth(int month)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setMonth(month);
    }

    public void setDate(int date)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setDate(date);
    }

    public void setHours(int hours)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setHours(hours);
    }

    public void setMinutes(int minutes)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setMinutes(minutes);
    }

    public void setSeconds(int seconds)
    {
        Proxies.makeDirty(_pc, _fieldName);
        super.setSeconds(seconds);
    }

    protected Object writeReplace()
        throws ObjectStreamException
    {
        return new Date(getTime());
    }
}
