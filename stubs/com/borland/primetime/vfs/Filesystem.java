/*
 * Stand-in for JBuilder's virtual file system,
 * com.borland.primetime.vfs.Filesystem, which only JBuilder has: here the
 * local files.
 */
package com.borland.primetime.vfs;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filesystem
{
    /**
     * Return the children of a directory that pass the filter (all when it
     * is null) and are of a type the mode names (bit 1 files, bit 2
     * directories), in name order; none for a file.
     */
    public Url[] getChildren(Url url, FileFilter filter, int mode)
    {
        File[] files = url.getFileObject().listFiles(filter);
        if (files == null)
            return new Url[0];
        Arrays.sort(files);
        List urls = new ArrayList();
        for (int i = 0; i < files.length; i++)
            if ((mode & (files[i].isDirectory() ? 2 : 1)) != 0)
                urls.add(new Url(files[i]));
        return (Url[]) urls.toArray(new Url[urls.size()]);
    }

    public boolean isDirectory(Url url)
    {
        return url.getFileObject().isDirectory();
    }
}
