package com.belridex.util.app;

import com.belridex.sys.Sys;
import com.belridex.util.error.ErrorContainer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static application log. The log is configured using the following
 * view of the Prefs configuration:
 *
 * <font face="courier" size="-1?">
 * &lt;configuration&gt;<br>
 * &nbsp;&nbsp&lt;package base="com/belridex/util" name="Log"&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp&lt;option name="verbose"&gt;[boolean]&lt;/option&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp&lt;option name="debug/all"&gt;[boolean]&lt;/option&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp&lt;option name="debug/[subgroup name]"&gt;[boolean]&lt;/option&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp&lt;array name="targets"&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp;&nbsp;&nbsp&lt;value&gt;[writer provider 1]&lt;/value&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp;&nbsp;&nbsp&lt;value&gt;[writer provider 1]&lt;/value&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp;&nbsp;&nbsp&lt;value&gt;[writer provider 1]&lt;/value&gt;<br>
 * &nbsp;&nbsp&nbsp;&nbsp&lt;/array&gt;<br>
 * &nbsp;&nbsp;&lt;/package&gt;<br>
 * &lt;/configuration&gt;
 * </font>
 * <P>
 * The <u><code>verbose</code></u> element is a boolean that specifies
 * whether log entries should contain full stack traces and the current
 * principal. Default for the value is true.
 * <P>
 * The <u><code>debug</code></u> elements represent the enabled state of
 * a set of debugging groups. When the user calls an access point with
 * <u><code>debug()</code></u> with one of the debugging group names or
 * "all", and boolean property true, then that log entry will be written.
 * Default for the values is false.
 * <p>
 * The <u><code>targets</code></u> array specifies the contents of the log
 * and are themselves represented by {@link WriterProvider} implementations.
 * Each such provider generates one of the possible destinations that the
 * <code>Log</code> will write to. By default, the <code>Log</code>
 * writes to <code>System.err</code>, but if the configuration is defined
 * this way it will use those log providers instead.
 * <p>
 * Default log implementation for:
 * <ul>
 * <li>Formatting log entries.
 * <li>Tracking the user.
 * <li>Parametizing output targets.
 * </ul>
 *
 */
public class Log
{
    private static final SimpleDateFormat _dateFormat =
        new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    private static PrintWriter _logWriter = null;

    /**
     * Writes given string message to log at a debugging level.
     */
    public static void debug(String flag, String message) {
        debug(flag, message, null);
    }

    /**
     * Writes given exception to log at a debugging level.
     */
    public static void debug(String flag, Throwable t) {
        debug(flag, "", t);
    }

    /**
     * Writes given string message and exception to log at a debugging level.
     */
    public static void debug(String flag, String message, Throwable t) {
        if(debugEnabled(flag)) {
            StringBuffer buf = new StringBuffer
                ("-DBG<" + Runtime.getRuntime().hashCode() + ">-");
            if (flag != null && flag.length() > 0)
                buf.append(" [").append(flag).append("]");
            write(buf.toString(), message, t);
        }
    }

    /**
     * Writes given string message to log.
     */
    public static void write(String message) {
        write("-MSG-", message, null);
    }

    /**
     * Writes given string message to log at a warning level.
     */
    public static void warn(String message) {
        warn(message, null);
    }

    /**
     * Writes given exception to log at a warning level.
     */
    public static void warn(Throwable t) {
        warn("", t);
    }

    /**
     * Writes given string message and exception to log at a warning level.
     */
    public static void warn(String message, Throwable t) {
        write("-WRN-", message, t);
    }

    /**
     * Writes given string message to log at an error level.
     */
    public static void error(String message) {
        error(message, null);
    }

    /**
     * Writes given exception to log at an error level.
     */
    public static void error(Throwable t) {
        error("", t);
    }

    /**
     * Writes given string message and exception to log at an error level.
     */
    public static void error(String message, Throwable t) {
        write("-ERR-", message, t);
    }

    private static String getStackTrace(Throwable t) {
        if (t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String trace = sw.toString();
        try {
            pw.close();
        } catch (Exception e) {
            // ignore non-flushed errors
        }

        // if we're not logging the verbose more, then only print the stack
        // trace of the error, without looking at any nested stack traces
        if(!Prefs.getBoolean(Log.class, "verbose", true)) {
            String lineSep = System.getProperty("line.separator");
            int firstLine = trace.indexOf(lineSep);
            if(firstLine != -1 && firstLine < trace.length() - 1) {
                String rest = trace.substring(firstLine + 1);
                int secondLine = rest.indexOf(lineSep);

                // if the first exception is a container of another exception,
                // then move past that nested exception until we
                // reach that exception's cause
                if(t instanceof ErrorContainer 
                    && ((ErrorContainer) t).getError() != null) {
                    rest = rest.substring(secondLine + 1);
                    secondLine += (rest.indexOf(lineSep) + 1);
                }
                    
                if(secondLine != -1 && secondLine < trace.length() - 1) {
                    trace = trace.substring(0, firstLine + secondLine + 1);
                }
            }
        }

        return trace;
    }

    private static void write(String header, String message, Throwable t) {
        PrintWriter logWriter = getLogWriter();
        logWriter.print(getDateString());
        logWriter.print(" ");
        logWriter.print(header);
        logWriter.print(" ");
        logWriter.print(message);

        if(t != null) {
            logWriter.print("Thrown: ");
            logWriter.print(getStackTrace(t));
        }
        if (Prefs.getBoolean(Log.class, "verbose", true))
            logWriter.println("\t-author=" + Sys.getPrincipal());

        logWriter.print(System.getProperty("line.separator"));
        logWriter.flush();
    }

    /**
     * Returns writer to log which has been configured using the
     * log writer provider configuration.
     */
    public static PrintWriter getLogWriter() {
        if (_logWriter != null)
            return _logWriter;

        synchronized (Log.class) {
            if (_logWriter != null)
                return _logWriter;

            Class[] targets = (Class[]) Prefs.getArray
                (Log.class, "targets", Class.class, new Class[0]);

            PrintWriter logWriter;
            try {
                Writer[] ostreams;
                if (targets.length != 0) {
                    ostreams = new Writer[targets.length];

                    for(int i = 0; i < targets.length; i++) {
                        ostreams[i] =
                            ((WriterProvider) targets[i].newInstance()).getWriter();
                    }
                } else {
                    ostreams = new Writer[]{new PrintWriter(System.err)};
                }
                logWriter = new PrintWriter(new MultiWriter(ostreams));
                logWriter.println(Localized.get
                    (Log.class, "log-start", getDateString()));
            } catch (Exception e) {
                e.printStackTrace();
                System.err.println(Localized.get(Log.class, "log-targeterr"));
                logWriter = new PrintWriter(System.err);
            }
            _logWriter = logWriter;
        }
        return _logWriter;
    }

    private static String getDateString() {
        return _dateFormat.format(new Date());
    }

    private static boolean debugEnabled(String flag) {
        return flag == null || flag.length() == 0
            || Prefs.getBoolean(Log.class, "debug/all", false)
            || Prefs.getBoolean(Log.class, "debug/" + flag, false);
    }
}
