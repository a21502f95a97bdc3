package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.vfs.Url;

public interface FilsystemCallback {
    /**
     * Called for each non-directory URL seen while walking.
     */
    void fireUrlSeen(Url url);
}
