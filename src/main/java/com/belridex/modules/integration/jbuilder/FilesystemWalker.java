/*
 * Walks a virtual filesystem depth-first from a root, passing each non-directory entry to a
 * callback.
 */
package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.vfs.Filesystem;
import com.borland.primetime.vfs.Url;

public class FilesystemWalker {
    private final Filesystem fs;
    private final Url root;

    protected FilesystemWalker(final Filesystem fs, final Url root) {
        this.fs   = fs;
        this.root = root;
    }

    public void walk(FilsystemCallback cb) {
        JBLog.debug(40, "walking: " + root);
        final Url[] urls = fs.getChildren(root, null, 3);
        // Null children are skipped; each directory gets its own walker, so the recursion depth
        // follows the tree depth.
        for (int i = 0; i < urls.length; i++)
            if (urls[i] != null)
                if (fs.isDirectory(urls[i]))
                    new FilesystemWalker(fs, urls[i]).walk(cb);
                else
                    cb.fireUrlSeen(urls[i]);
    }
}
