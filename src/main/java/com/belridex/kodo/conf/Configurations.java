package com.belridex.kodo.conf;

import com.belridex.util.parse.ParseException;
import com.belridex.util.parse.StringConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOFatalUserException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Helpers that build and set up the objects a configuration names:
 * instances of named classes, bean properties from strings of
 * <code>name=value</code> pairs, JNDI names and command-line options.
 */
public class Configurations
{
    static Localizer _loc = Localizer.forPackage(Configurations.class);

    /**
     * Create an instance of the named class and set its properties.
     * The class is loaded through the context class loader, else this
     * class's loader.
     *
     * @param clsName the class name; null gives null
     * @param props space-separated <code>name=value</code> pairs, or null
     * @see #configureInstance
     */
    public static Object createInstance (String clsName, String props) {
        if (clsName == null)
            return null;

        Object obj;
        try {
            ClassLoader loader = Thread.currentThread().
                getContextClassLoader();
            Class cls;
            try {
                cls = Class.forName(clsName, true, loader);
            } catch (ClassNotFoundException cnfe) {
                cls = Class.forName(clsName);
            }
            obj = cls.newInstance();
        } catch (Exception e) {
            throw new JDOFatalUserException(_loc.get("bad-class", clsName), e);
        }

        configureInstance(obj, props);
        return obj;
    }

    /**
     * Set the given bean properties on the given object through its
     * setters: <code>name=value</code> calls <code>setName</code> with
     * the value converted to the setter's parameter type. A
     * {@link Configurable} object is told before and after.
     *
     * @param props space-separated <code>name=value</code> pairs, or null
     * @exception JDOFatalUserException if a property cannot be set
     */
    public static void configureInstance (Object obj, String props) {
        if (obj instanceof Configurable)
            ((Configurable) obj).startConfiguration();

        String[] pairs = StringConverter.parseAsArray(props, " \t\r\n");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq <= 0 || !setProperty(obj, pairs[i].substring(0, eq),
                pairs[i].substring(eq + 1)))
                throw new JDOFatalUserException(_loc.get("bad-property",
                    new Object[]{ pairs[i], obj.getClass().getName() }));
        }

        if (obj instanceof Configurable)
            ((Configurable) obj).endConfiguration();
    }

    /**
     * Return the object bound to the given JNDI name.
     *
     * @param name the name; null gives null
     */
    public static Object lookup (String name) {
        if (name == null)
            return null;

        try {
            return new InitialContext().lookup(name);
        } catch (NamingException ne) {
            throw new JDOFatalUserException(_loc.get("bad-jndi", name), ne);
        }
    }

    /**
     * Set the given command-line options on the configuration. An option
     * names a setting by its property name
     * (<code>-javax.jdo.option.Optimistic false</code>) or by the last part
     * of it (<code>-Optimistic false</code>); options that name no setting,
     * such as a tool's own options, are left alone.
     */
    public static void populateConfiguration (Configuration conf,
        Options opts) {
        Map.Entry entry;
        String key;
        for (Iterator itr = opts.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            key = (String) entry.getKey();
            setProperty(conf, key.substring(key.lastIndexOf('.') + 1),
                (String) entry.getValue());
        }
    }

    /**
     * Call the setter of the named property with the given value.
     *
     * @return false if there is no setter the value can be converted for
     */
    private static boolean setProperty (Object obj, String name,
        String value) {
        String setter = "set" + Character.toUpperCase(name.charAt(0))
            + name.substring(1);
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(setter)
                || methods[i].getParameterTypes().length != 1)
                continue;

            Class type = methods[i].getParameterTypes()[0];
            Object arg;
            try {
                arg = (type.isArray())
                    ? StringConverter.getInstanceArray(value,
                        type.getComponentType())
                    : StringConverter.getInstance(value, type);
            } catch (ParseException pe) {
                continue;
            }

            try {
                methods[i].invoke(obj, new Object[]{ arg });
            } catch (InvocationTargetException ite) {
                if (ite.getTargetException() instanceof RuntimeException)
                    throw (RuntimeException) ite.getTargetException();
                throw new JDOFatalUserException(_loc.get("bad-property",
                    new Object[]{ name + "=" + value,
                    obj.getClass().getName() }), ite.getTargetException());
            } catch (IllegalAccessException iae) {
                continue;
            }
            return true;
        }
        return false;
    }
}
