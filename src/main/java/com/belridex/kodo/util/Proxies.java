package com.belridex.kodo.util;

import javax.jdo.JDOHelper;

import serp.util.Localizer;

/**
 * Helper methods shared by the proxies.
 */
public class Proxies
{
    private static Localizer _loc = Localizer.forPackage(Proxies.class);

    /**
     * Check that the given value may be put in a proxy of the given
     * element type; a null value or type always passes.
     *
     * @exception ClassCastException if the value is of another type
     */
    public static void checkValue(Object value, Class type)
    {
        if (value != null && type != null && !type.isInstance(value))
            throw new ClassCastException(_loc.get("bad-value", new Object[]{
                value.getClass().getName(), type.getName() }));
    }

    /**
     * Mark the given field of the owning instance dirty; nothing is done
     * if the proxy has no owner.
     */
    public static void makeDirty(Object pc, String fieldName)
    {
        if (pc != null)
            JDOHelper.makeDirty(pc, fieldName);
    }
}
