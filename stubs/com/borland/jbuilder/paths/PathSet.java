/*
 * Stand-in for JBuilder's com.borland.jbuilder.paths.PathSet, which only
 * JBuilder has: the class path and source path of a project.
 */
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

public class PathSet
{
    private final Url[] _classPath;
    private final Url[] _sourcePath;

    public PathSet(Url[] classPath, Url[] sourcePath)
    {
        _classPath = classPath;
        _sourcePath = sourcePath;
    }

    /**
     * Return the class path, the project's output folder first.
     */
    public Url[] getFullClassPath()
    {
        return _classPath;
    }

    public Url[] getSourcePath()
    {
        return _sourcePath;
    }
}
