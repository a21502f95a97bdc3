package com.belridex.kodo.impl.jdbc;

import com.belridex.kodo.conf.SimpleConfiguration;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Test helper: a {@link JDBCConfiguration} with the given dictionary and
 * inheritance mapping, the rest of a default {@link SimpleConfiguration}.
 * It stands in for JDBCSimpleConfiguration, which builds only together
 * with the runtime.
 */
public class TestJDBCConfiguration
{
    public static JDBCConfiguration newInstance(final DBDictionary dict,
        final boolean flat)
    {
        final SimpleConfiguration base = new SimpleConfiguration(false);
        return (JDBCConfiguration) Proxy.newProxyInstance(
            JDBCConfiguration.class.getClassLoader(),
            new Class[]{ JDBCConfiguration.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args)
                    throws Throwable
                {
                    if (m.getName().equals("getDictionary"))
                        return dict;
                    if (m.getName().equals("getFlatInheritanceMapping"))
                        return Boolean.valueOf(flat);
                    try {
                        return m.invoke(base, args);
                    } catch (InvocationTargetException ite) {
                        throw ite.getTargetException();
                    }
                }
            });
    }
}
