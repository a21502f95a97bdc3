/*
 * Stand-in for JBuilder's com.borland.primetime.properties.PropertyManager,
 * which only JBuilder has: the options dialog's pages, registered by the
 * OpenTools.
 */
package com.borland.primetime.properties;

import java.util.ArrayList;
import java.util.List;

public class PropertyManager
{
    private static final List _factories = new ArrayList();

    /**
     * Add a page to the options dialog.
     */
    public static void registerPageFactory(PropertyPageFactory factory)
    {
        _factories.add(factory);
    }

    /**
     * Return the factories of the pages, in the order registered.
     */
    public static List getPageFactories()
    {
        return _factories;
    }
}
