/*
 * Stand-in for JBuilder's com.borland.primetime.node.Node, which only JBuilder
 * has: an item of a project, with named properties.
 */
package com.borland.primetime.node;

import java.util.Properties;

public class Node
{
    private final Project _project;
    private final Properties _props = new Properties();

    public Node(Project project)
    {
        _project = project;
    }

    public Project getProject()
    {
        return _project;
    }

    public String getProperty(String name)
    {
        return _props.getProperty(name);
    }

    public void setProperty(String name, String value)
    {
        _props.setProperty(name, value);
    }
}
