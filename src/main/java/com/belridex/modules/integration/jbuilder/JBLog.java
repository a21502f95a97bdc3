/*
 * Writes timestamped log and debug messages to standard error, expanding exception traces
 * including nested JDO exceptions. The static LOG is a PrintStream over kodo.log whose
 * println(String) is redirected into the same stderr logging. All output passes through the
 * synchronized logSafe, while the public log methods swallow failures of logging itself.
 */
package com.belridex.modules.integration.jbuilder;

import com.borland.primetime.PrimeTime;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserIcons;
import com.borland.primetime.ide.MessageCategory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import javax.jdo.JDOException;
import javax.swing.Icon;

public class JBLog extends PrintStream {
    public static PrintStream LOG;
    static {
        try {
            LOG = new JBLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The debug level used whenever no value is given to the
     * "kodo.jbuilder.debug" system property; -1 disables debugging.
     */
    private static int DEFAULT_DEBUG_LEVEL = -1;

    /**
     * The debug level can be configured with the "kodo.jbuilder.debug" system property.
     * Debug messages with a level below it are logged.
     */
    private static int DEBUG_LEVEL = Integer.getInteger("kodo.jbuilder.debug",
        DEFAULT_DEBUG_LEVEL).intValue();

    /** 
     * Whether to log Kodo operations to the JBuilder Message window
     */ 
    private static final boolean logToJBWindow = false;

    private static final MessageCategory category =
        new MessageCategory(Loc.lc("kodo-message-category", Loc.VERSION));

    public JBLog()
		throws IOException
	{
		super(new FileOutputStream("kodo.log"));
	}

    /**
     * Prints the trace, then recurses into each nested exception of a JDOException so wrapped
     * causes are not lost.
     */
    private static void stack (Throwable t, PrintStream writer) {
        t.printStackTrace (writer);
        if (!(t instanceof JDOException)) 
            return;
        final Throwable[] nested = ((JDOException)t).getNestedExceptions ();
        for (int i = 0; i < nested.length; i++)
            stack (nested[i], writer);            
    }

    public static void log(String str) {
        // Any Throwable from logging is caught and printed, so callers never fail because of a log
        // call.
        try {
            logSafe (str, null, null);
        } catch (Throwable t) {
            stack(t, System.err);
        }
    }

    public static void log(String str, Throwable t) {
        try {
            logSafe (str, t, null);
        } catch (Throwable t2) {
            stack(t2, System.err);
        }        
    }

    private static synchronized void logSafe(String str, Throwable t,
        Icon icon)
    {
        // The trace goes to stderr once directly and is also captured into a buffer and appended
        // to the message, so it appears twice.
        if (t != null) {
            stack (t, System.err);
            
            ByteArrayOutputStream sw = new ByteArrayOutputStream();
            stack(t, new PrintStream(sw));
            str += ": " + new String(sw.toByteArray());
        }
        
        System.err.println(new Date() + ": " + str);
        if  (Browser.getActiveBrowser() != null)
                {
                }
    }

    /**
     * Overrides the String println so writes through LOG reach stderr via log rather than
     * kodo.log.
     */
    public void println(String str) {
        log (str);
    }

    protected static void debug(final String str) {
        logSafe(str, null, BrowserIcons.ICON_CONSOLEERR); 
    }
    
    protected static void debug(final int level, final String str) {
        // With the default level -1 no level passes, so these messages appear only when the IDE
        // runs verbose; a property value of 5 lets levels up to 4 through.
        if ( level < DEBUG_LEVEL || PrimeTime.isVerbose( ))
            logSafe(str, null, BrowserIcons.ICON_CONSOLEERR); 
    }

    protected static void debug(final String str, final Throwable t) {
        logSafe(str, t, null);
    }
}
