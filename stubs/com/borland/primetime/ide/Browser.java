/*
 * Stand-in for JBuilder's com.borland.primetime.ide.Browser, the IDE window,
 * which only JBuilder has: here only the project it has open.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Project;

public class Browser
{
    private static Browser _active = null;

    private final Project _project;

    public Browser(Project project)
    {
        _project = project;
    }

    /**
     * Return the window the user works in, or null if none is open.
     */
    public static Browser getActiveBrowser()
    {
        return _active;
    }

    public static void setActiveBrowser(Browser browser)
    {
        _active = browser;
    }

    public Project getActiveProject()
    {
        return _project;
    }
}
