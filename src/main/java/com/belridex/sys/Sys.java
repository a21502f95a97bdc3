package com.belridex.sys;

/**
 * System information.
 *
 */
public final class Sys
{
    private Sys() {
    }

    /**
     * Return the name of the user this program runs as.
     */
    public static String getPrincipal() {
        return System.getProperty("user.name");
    }
}
