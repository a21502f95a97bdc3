package com.belridex.modules.integration.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides the fields a class declares that JDO persists by default:
 * those that are neither static, final nor transient.
 */
public class ReflectiveClassFieldProvider
    implements ClassFieldProvider
{
    private final Class cls;

    public ReflectiveClassFieldProvider(Class cls)
    {
        this.cls = cls;
    }

    public String[] getFieldNames()
    {
        Field[] fields = cls.getDeclaredFields();
        List names = new ArrayList();
        for (int i = 0; i < fields.length; i++)
        {
            int mods = fields[i].getModifiers();
            if (!Modifier.isStatic(mods) && !Modifier.isFinal(mods)
                && !Modifier.isTransient(mods))
                names.add(fields[i].getName());
        }
        return (String[])names.toArray(new String[names.size()]);
    }
}
