/*
 * Stand-in for JBuilder's com.borland.primetime.node.Project, which only
 * JBuilder has: a project, kept in its folder.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.io.File;

public class Project
    extends Node
{
    private final Url _path;

    public Project(File folder)
    {
        super(null);
        _path = new Url(folder);
    }

    /**
     * Return the project's folder.
     */
    public Url getProjectPath()
    {
        return _path;
    }
}
