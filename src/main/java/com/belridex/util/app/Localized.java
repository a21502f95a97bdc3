package com.belridex.util.app;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Convenience class for retrieving localized messages from resource
 * bundles for a specific locale.
 *
 */
public class Localized
{
    private static Map _bundles = new HashMap();

    /**
     * Retrieve the message in the default locale.
     *
     * @param obj The object whose message you want to retrieve
     */
    public static String get(Object obj, String key) {
        return get(obj, key, (Locale)null);
    }

    /**
     * Retrieve the message in the default locale with the given substitutions.
     *
     * @param obj The object whose message you want to retrieve
     */
    public static String get(Object obj, String key, Object subs) {
        String val = get(obj, key, (Locale)null);
        Object[] arr;
        if (subs instanceof Object[])
            arr = (Object[])subs;
        else
            arr = new Object[]{ subs };
        return MessageFormat.format(val, arr);
    }


    /**
     * Retrieve the message in the specified locale.
     *
     * @param obj The object whose message you want to retrieve
     * @param loc The locale in which to retrieve the message,
     *     or null for the default locale
     */
    public static String get(Object obj, String key, Locale loc) {
        Class type;
        if (obj instanceof Class)
            type = (Class) obj;
        else
            type = obj.getClass();

        MissingResourceException error = null;
        for (; !type.equals(Object.class); type = type.getSuperclass()) {
            int dot = type.getName().lastIndexOf('.');
            StringBuffer fileBuf = new StringBuffer();
            if (dot != -1)
                fileBuf.append(type.getName().substring(0, dot + 1));
            fileBuf.append("localized");
            if (loc != null)
                fileBuf.append('_').append(loc.toString());
            String fileName = fileBuf.toString();

            ResourceBundle bundle = (ResourceBundle) _bundles.get(fileName);
            try {
                if (bundle == null) {
                    if (loc != null)
                        bundle = ResourceBundle.getBundle(fileName, loc);
                    else
                        bundle = ResourceBundle.getBundle(fileName);
                    if (bundle == null)
                        continue;
                    _bundles.put(fileName, bundle);
                }
                return bundle.getString(key);
            }
            catch (MissingResourceException mre) {
                // save the first exception
                if (error == null)
                    error = mre;
            }
        }

        if (error != null)
            throw error;
        throw new MissingResourceException
            ("", type.getName(), "localized.properties");
    }

    /**
     * Retrieve the message in the specified locale with the given substitutions.
     *
     * @param obj The object whose message you want to retrieve
     * @param loc The locale in which to retrieve the message,
     *     or null for the default locale
     */
    public static String get(Object obj, String key, Object subs, Locale loc) {
        String val = get(obj, key, loc);
        Object[] arr;
        if (subs instanceof Object[])
            arr = (Object[])subs;
        else
            arr = new Object[]{ subs };
        return MessageFormat.format(val, arr);
    }
}
