package com.belridex.kodo.meta;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOUserException;

import serp.util.Localizer;

/**
 * The vendor extensions of a metadata element: the values of its
 * <code>&lt;extension vendor-name="kodo" key="..." value="..."/&gt;</code>
 * children, by key. Extensions of other vendors are not kept.
 */
public abstract class Extensions
{
    /**
     * The vendor name of the extensions that are kept.
     */
    public static final String VENDOR_NAME = "kodo";

    private static Localizer _loc = Localizer.forPackage (Extensions.class);

    private Map _extensions = null;

    /**
     * Whether an extension with the given key is set.
     */
    public boolean hasExtension (String key)
    {
        return _extensions != null && _extensions.containsKey (key);
    }

    /**
     * The value of the extension with the given key, or null if none.
     */
    public String getStringExtension (String key)
    {
        return (_extensions == null) ? null : (String) _extensions.get (key);
    }

    /**
     * The value of the extension with the given key as an int, or 0 if
     * none.
     *
     * @exception JDOUserException if the value is not a number
     */
    public int getIntExtension (String key)
    {
        String val = getStringExtension (key);
        if (val == null)
            return 0;

        try
        {
            return Integer.parseInt (val.trim ());
        }
        catch (NumberFormatException nfe)
        {
            throw new JDOUserException (_loc.get ("bad-int-ext",
                new Object[]{ key, val }), nfe);
        }
    }

    /**
     * Whether the extension with the given key is set to true.
     */
    public boolean getBooleanExtension (String key)
    {
        return "true".equalsIgnoreCase (getStringExtension (key));
    }

    /**
     * Set the value of an extension.
     */
    void addExtension (String key, String value)
    {
        if (_extensions == null)
            _extensions = new HashMap ();
        _extensions.put (key, value);
    }
}
