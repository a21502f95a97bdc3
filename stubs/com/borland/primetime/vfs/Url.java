/*
 * Stand-in for JBuilder's com.borland.primetime.vfs.Url, which only JBuilder
 * has: the address of a file; here always a local one.
 */
package com.borland.primetime.vfs;

import java.io.File;

public class Url
{
    private final File _file;

    public Url(File file)
    {
        _file = file;
    }

    /**
     * Return the local file of this address.
     */
    public File getFileObject()
    {
        return _file;
    }

    public String toString()
    {
        return _file.toURI().toString();
    }
}
