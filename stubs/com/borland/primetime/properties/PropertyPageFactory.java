/*
 * Stand-in for JBuilder's com.borland.primetime.properties.PropertyPageFactory,
 * which only JBuilder has: makes one page of the IDE's options dialog.
 */
package com.borland.primetime.properties;

import javax.swing.Icon;

public abstract class PropertyPageFactory
{
    private final String _title;

    public PropertyPageFactory(String title, String description, Icon icon)
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * Make the page.
     */
    public abstract PropertyPage createPropertyPage();
}
