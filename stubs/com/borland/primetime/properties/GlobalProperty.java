/*
 * Stand-in for JBuilder's com.borland.primetime.properties.GlobalProperty,
 * which only JBuilder has: a named value of the IDE's settings, with its
 * default. The stand-in keeps it for the session only.
 */
package com.borland.primetime.properties;

public class GlobalProperty
{
    private final String _default;
    private String _value = null;

    public GlobalProperty(String category, String name, String defaultValue)
    {
        _default = defaultValue;
    }

    /**
     * Return the value set, else the default.
     */
    public String getValue()
    {
        return (_value == null) ? _default : _value;
    }

    public void setValue(String value)
    {
        _value = value;
    }
}
