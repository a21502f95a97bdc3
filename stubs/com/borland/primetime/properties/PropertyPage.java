/*
 * Stand-in for JBuilder's com.borland.primetime.properties.PropertyPage, which
 * only JBuilder has: a page of the options dialog. The dialog calls
 * readProperties when it opens the page and writeProperties on OK.
 */
package com.borland.primetime.properties;

import com.borland.primetime.help.HelpTopic;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class PropertyPage
    extends JPanel
{
    public PropertyPage(LayoutManager layout)
    {
        super(layout);
    }

    /**
     * Show the stored values.
     */
    public abstract void readProperties();

    /**
     * Store the values shown.
     */
    public abstract void writeProperties();

    public abstract HelpTopic getHelpTopic();

    /**
     * Return whether the values shown may be stored; a page that checks
     * them says otherwise.
     */
    public boolean isPageValid()
    {
        return true;
    }
}
