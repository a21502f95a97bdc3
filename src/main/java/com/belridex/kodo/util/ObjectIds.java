package com.belridex.kodo.util;

import com.belridex.kodo.meta.ClassMetaData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * Object id helpers: the {@link Id} class of datastore and temporary ids,
 * and the classes that use each application identity class.
 */
public class ObjectIds
{
    private static Localizer _loc = Localizer.forPackage(ObjectIds.class);

    // application identity class -> least-derived metadata using it
    private static final Map _metas = new HashMap();

    /**
     * Register the given metadata as a user of its application identity
     * class, if it has one. Of a class and its subclasses, which share the
     * identity class, the least-derived one is kept.
     */
    public static void register(ClassMetaData meta)
    {
        Class cls = meta.getObjectIdClass();
        if (cls == null)
            return;

        synchronized (_metas) {
            ClassMetaData cur = (ClassMetaData) _metas.get(cls);
            if (cur == null || meta.getDescribedType().isAssignableFrom
                (cur.getDescribedType()))
                _metas.put(cls, meta);
        }
    }

    /**
     * Return the metadata of the class the given id belongs to: the id's
     * type for an {@link Id}, else the registered user of its application
     * identity class; null if there is none.
     */
    public static ClassMetaData getMetaData(Object oid)
    {
        if (oid instanceof Id)
            return ClassMetaData.getInstance(((Id) oid).getType());
        if (oid == null)
            return null;

        synchronized (_metas) {
            return (ClassMetaData) _metas.get(oid.getClass());
        }
    }

    /**
     * Return a copy of the given application identity object, made with
     * the String constructor of the identity class from the id's string
     * form, as JDO requires of identity classes.
     */
    public static Object copy(ClassMetaData meta, Object oid)
    {
        if (oid == null)
            return null;

        try {
            return meta.getObjectIdClass().getConstructor(new Class[]{
                String.class }).newInstance(new Object[]{ oid.toString() });
        } catch (Exception e) {
            throw new JDOUserException(_loc.get("bad-copy", oid), e);
        }
    }

    /**
     * Forget the registered identity classes.
     */
    public static void dropCache()
    {
        synchronized (_metas) {
            _metas.clear();
        }
    }

    /**
     * An object id made of a number and the persistent class.
     */
    public static class Id
        implements Serializable
    {
        private final long _id;
        private final Class _type;

        public Id(long id, Class type)
        {
            _id = id;
            _type = type;
        }

        public long getId()
        {
            return _id;
        }

        public Class getType()
        {
            return _type;
        }

        public boolean equals(Object other)
        {
            if (other == this)
                return true;
            if (!(other instanceof Id))
                return false;

            Id id = (Id) other;
            return id._id == _id && id._type == _type;
        }

        public int hashCode()
        {
            return (int) (_id ^ (_id >>> 32));
        }

        /**
         * The class name and the number, joined by a hyphen.
         */
        public String toString()
        {
            return _type.getName() + "-" + _id;
        }
    }
}
