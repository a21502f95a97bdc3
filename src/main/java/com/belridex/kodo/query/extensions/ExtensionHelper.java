package com.belridex.kodo.query.extensions;

import com.belridex.kodo.query.FilterListener;
import com.belridex.kodo.query.QueryImpl;

import javax.jdo.JDOFatalUserException;
import javax.jdo.Query;

import serp.util.Localizer;

/**
 * Do not depend on this class.  This is for internal use by Kodo only
 * and relies on JDO implementation details which are subject to
 * change.
 *
 *
 */
public class ExtensionHelper // 类 // 不要依赖这个类，这是为了Kodo内部使用，并且依赖于JDO实现(implementation)细节(details)，这是可能会变化(change)的。
{
    private static Localizer _loc = Localizer.forPackage
        (ExtensionHelper.extensionHelperClass == null ? (ExtensionHelper.extensionHelperClass =
        loadClass("com.belridex.kodo.query.extensions.ExtensionHelper"))
        : ExtensionHelper.extensionHelperClass);
    static Class extensionHelperClass;

    /**
     * Register a listener on the given query.
     */
    public static void registerListener(Query query, FilterListener listener)
    {
        if (query instanceof QueryImpl)
        {
            ((QueryImpl) query).registerListener(listener);
            return;
        }
        else if (query instanceof QueryImpl.SynchronizedQuery)
        {
            ((QueryImpl.SynchronizedQuery) query).getQuery().registerListener(listener);
            return;
        }

        throw new JDOFatalUserException(_loc.get("invalid-query", (query == null)
                    ? "NULL" : query.getClass().getName()));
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
