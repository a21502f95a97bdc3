/*
 * Stand-in for JBuilder's com.borland.primetime.node.FileNode, which only
 * JBuilder has: a file of a project.
 */
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

public class FileNode
    extends Node
{
    private final Url _url;

    public FileNode(Project project, Url url)
    {
        super(project);
        _url = url;
    }

    public Url getUrl()
    {
        return _url;
    }
}
