/*
 * Stand-in for serp.util.Localizer, which no served serp jar holds: the
 * messages of a package, read from the localizer.properties file beside it.
 */
package serp.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class Localizer
{
    private final Class _cls;
    private ResourceBundle _bundle = null;

    private Localizer(Class cls)
    {
        _cls = cls;
    }

    /**
     * Return the localizer for the package of the given class.
     */
    public static Localizer forPackage(Class cls)
    {
        return new Localizer(cls);
    }

    /**
     * Return the message for the given key.
     *
     * @throws java.util.MissingResourceException if there is none
     */
    public String get(String key)
    {
        return get(key, (Object[]) null);
    }

    /**
     * Return the message for the given key, formatted with one argument.
     */
    public String get(String key, Object arg)
    {
        return get(key, new Object[]{ arg });
    }

    /**
     * Return the message for the given key, formatted with the arguments.
     */
    public String get(String key, Object[] args)
    {
        if (_bundle == null)
        {
            String name = _cls.getName();
            int dot = name.lastIndexOf('.');
            name = (dot == -1) ? "localizer"
                : name.substring(0, dot + 1) + "localizer";
            _bundle = ResourceBundle.getBundle(name, Locale.getDefault(),
                _cls.getClassLoader());
        }
        return MessageFormat.format(_bundle.getString(key), args);
    }
}
