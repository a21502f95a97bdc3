/*
 * Stand-in for JBuilder's com.borland.primetime.properties.PropertyPageFactory,
 * which only JBuilder has: makes one page of the IDE's options dialog.
 */
package com.borland.primetime.properties;

import javax.swing.Icon;

public abstract class PropertyPageFactory
{
    public PropertyPageFactory(String title, String description, Icon icon)
    {
    }

    /**
     * Make the page.
     */
    public abstract PropertyPage createPropertyPage();
}
