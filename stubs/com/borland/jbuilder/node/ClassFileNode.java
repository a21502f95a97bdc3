/*
 * Stand-in for JBuilder's com.borland.jbuilder.node.ClassFileNode, which only
 * JBuilder has: a compiled class of a project.
 */
package com.borland.jbuilder.node;

import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

public class ClassFileNode
    extends FileNode
{
    public ClassFileNode(Project project, Url url)
    {
        super(project, url);
    }
}
