/*
 * Stand-in for JBuilder's com.borland.jbuilder.node.JBProject, which only
 * JBuilder has: a Java project. Its sources are in the folder named by the
 * property SourcePath, its classes go to the one named by OutPath (both
 * relative to the project's folder; "src" and "classes" at first).
 */
package com.borland.jbuilder.node;

import com.borland.jbuilder.paths.PathSet;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.io.File;

public class JBProject
    extends Project
{
    public JBProject(File folder)
    {
        super(folder);
        setProperty("SourcePath", "src");
        setProperty("OutPath", "classes");
    }

    /**
     * Return the project's paths: its output folder as the class path, and
     * its source folder.
     */
    public PathSet getPaths()
    {
        File folder = getProjectPath().getFileObject();
        return new PathSet(
            new Url[]{ new Url(new File(folder, getProperty("OutPath"))) },
            new Url[]{ new Url(new File(folder, getProperty("SourcePath"))) });
    }
}
