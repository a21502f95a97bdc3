/*
 * Validates an object's field values against its class metadata as they are passed to the store
 * methods, rejecting a null only where the field's metadata forbids it. Primitive store methods do
 * nothing because primitives cannot be null, and fetch calls still fail through the base class.
 */
package com.belridex.kodo.runtime;

import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * Checks stored object fields for null values that their metadata does not allow.
 */
class NullCheckFieldManager
	extends FieldManager
{
    /**
     * The class object is cached in a static field, loaded by name through loadClass, and gives
     * the localizer the package for its messages.
     */
    private static Localizer _loc = Localizer.forPackage
	    (NullCheckFieldManager.nullCheckFieldManagerClass == null ? (NullCheckFieldManager.nullCheckFieldManagerClass = loadClass
	    ("com.belridex.kodo.runtime.NullCheckFieldManager")) : NullCheckFieldManager.nullCheckFieldManagerClass);
    private Object _pc = null;
    private ClassMetaData _meta = null;
    static Class nullCheckFieldManagerClass;

    public NullCheckFieldManager (Object pc, ClassMetaData meta)
    {
	    _pc = pc;
	    _meta = meta;
	}

    public void storeBooleanField (int field, boolean curVal)
    {
	}

    public void storeByteField (int field, byte curVal)
    {
	}

    public void storeCharField (int field, char curVal)
    {
	}

    public void storeDoubleField (int field, double curVal)
    {
	}

    public void storeFloatField (int field, float curVal)
    {
	}

    public void storeIntField (int field, int curVal)
    {
	}

    public void storeLongField (int field, long curVal)
    {
	}

    public void storeObjectField (int field, Object curVal)
    {
	    if (curVal != null)
		return;

	    // A null whose field has null-value setting 2 raises JDOUserException naming the field and
	    // the instance; any other setting lets the null pass.
	    FieldMetaData fmd = _meta.getField (field);
	    if (fmd.getNullValue()== 2) // 不允许空值（null value）的相关规定
    		throw new JDOUserException(_loc.get("null-value", new Object[]{ fmd.getName(), _pc }));
	}

    public void storeShortField (int field, short curVal)
    {
	}

    public void storeStringField (int field, String curVal)
    {
	    // Strings get the same null check as other objects.
	    storeObjectField(field, curVal);
	}
    static Class loadClass(String className) // 按名字加载类，找不到时抛出NoClassDefFoundError
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
