/*
 * Stand-in for serp.util.TypedProperties, which no served serp jar holds:
 * properties with int and boolean values.
 */
package serp.util;

import java.util.Properties;

public class TypedProperties
    extends Properties
{
    public TypedProperties()
    {
    }

    /**
     * Construct with the given properties as defaults.
     */
    public TypedProperties(Properties defaults)
    {
        super(defaults);
    }

    public void setProperty(String key, int val)
    {
        setProperty(key, String.valueOf(val));
    }

    public void setProperty(String key, boolean val)
    {
        setProperty(key, String.valueOf(val));
    }

    /**
     * Return the property as an int, or the default if it is not set.
     */
    public int getIntProperty(String key, int def)
    {
        String val = getProperty(key);
        if (val == null || val.trim().length() == 0)
            return def;
        return Integer.parseInt(val.trim());
    }

    /**
     * Return the property as a boolean, or false if it is not set.
     */
    public boolean getBooleanProperty(String key)
    {
        return getBooleanProperty(key, false);
    }

    /**
     * Return the property as a boolean, or the default if it is not set.
     */
    public boolean getBooleanProperty(String key, boolean def)
    {
        String val = getProperty(key);
        if (val == null || val.trim().length() == 0)
            return def;
        return Boolean.valueOf(val.trim()).booleanValue();
    }
}
