/*
 * Stand-in for JBuilder's com.borland.primetime.PrimeTime, the IDE's start,
 * which only JBuilder has: here only its verbose switch, the system property
 * primetime.verbose, as the stand-in has no command line of its own.
 */
package com.borland.primetime;

public class PrimeTime
{
    /**
     * Return whether the IDE runs verbose.
     */
    public static boolean isVerbose()
    {
        return Boolean.getBoolean("primetime.verbose");
    }
}
