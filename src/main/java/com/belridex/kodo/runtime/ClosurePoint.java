package com.belridex.kodo.runtime;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * An instance of this class indicates where an iterator was closed.
 *
 */
public class ClosurePoint extends JDOUserException // 类 // 继承JDOUserException
{
    private static Localizer _loc = Localizer.forPackage
        (ClosurePoint.closurePointClass == null ? (ClosurePoint.closurePointClass = loadClass
        ("com.belridex.kodo.runtime.ClosurePoint")) : ClosurePoint.closurePointClass);
    static Class closurePointClass;

	/**
	 * Constructs an exception to indicate that an iterator
	 * was closed at this point in the stack.
	 */
    public ClosurePoint()
    {
        super(_loc.get("closure-point"));
    }
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
