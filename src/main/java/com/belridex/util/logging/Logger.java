package com.belridex.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Simulate the JDK 1.4 logging functionality.
 *
 */
public class Logger {
    protected static String ANONYMOUS_NAME = "";
    protected static String LINE_SEP = System.getProperty("line.separator");

    /** The name of <code>this</code>. */
    protected String name;

    /** The name of the resource bundle used by <code>this</code> to localize
     * log messages. */
    protected String resourceBundleName;

    /**
     * Indicates whether <code>this</code> uses {@link LogManager}'s handlers
     * in addition to its own handlers. True by default.
     */
    protected boolean useGlobalHandlers = true;

    /**
     * {@link Filter} used by <code>this</code> to determine which
     * {@link LogRecord}s to log.
     */
    protected Filter filter;

    /**
     * {@link Level} of <code>this</code>. Used to determine whether a
     * {@link LogRecord} should be logged at all.
     */
    protected Level level;

    /** {@link Handler}s to receive the logged messages. */
    protected Handler[] handlers = new Handler[0];

    // cached classes used to recognize logging frames in stack traces
    static Class logRecordClass;
    static Class loggerClass;
    static Class logManagerClass;

    ////////////////
    // Constructors
    ////////////////

    /**
     * Protected constructor to create a <code>Logger</code> instance with the
     * specified name and resource bundle.
     *
     * @param name the name of the <code>Logger</code>
     * @param resourceBundleName the name of a resource bundle used to
     *        localize log messages
     */
    protected Logger(String name, String resourceBundleName) {
        // the name of the root logger is the empty string.
        if(name == null)
            name = "";
        this.name = name;
        this.resourceBundleName = resourceBundleName;

        String lStr = name + ".level";
        String lVal = LogManager.getLogManager().getProperty(lStr);
        if(lVal == null)
            lVal = LogManager.getLogManager().getProperty(".level");
        if(lVal == null)
            lVal = "ALL";
        this.level = Level.parse(lVal);
        LogManager.getLogManager().addLogger(this);
    }

    ////////////////////
    // Public Interface
    ////////////////////

    /**
     * Adds the specified {@link Handler} to the {@link Handler}s of
     * <code>this</code>. If the same {@link Handler} is added twice, then it
     * will be called twice for each log message.
     *
     * @param handler {@link Handler} to be added
     */
    public void addHandler(Handler handler) {
        synchronized(handlers) {
            addHandlerInternal(handler);
        }
    }

    private void addHandlerInternal(Handler handler) {
            Handler[] old = handlers;
            handlers = new Handler[old.length + 1];
            for(int i = 0; i < old.length; i++)
                handlers[i] = old[i];
            handlers[handlers.length - 1] = handler;
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void config(String msg) {
        log(Level.CONFIG, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void config(String msg, Object[] params) {
        log(Level.CONFIG, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void config(String sourceClass, String sourceMethod, String msg) {
        log(Level.CONFIG, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void config(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.CONFIG, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Logs an entry message of the specified class and method.
     *
     * @param sourceClass the fully-qualified name of the class that is
     *        being entered
     * @param sourceMethod the method that is being entered
     */
    public void entering(String sourceClass, String sourceMethod) {
        log(Level.FINER, sourceClass, sourceMethod, "ENTRY");
    }

    /**
     * Logs an entry message of the specified class and method. The parameters
     * are included in the message per {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class that is
     *        being entered
     * @param sourceMethod the method that is being entered
     * @param params the parameters included in the log message
     */
    public void entering(String sourceClass, String sourceMethod,
        Object[] params) {
        log(Level.FINER, sourceClass, sourceMethod, "ENTRY", params);
    }

    /**
     * Logs an exiting message of the specified class and method.
     *
     * @param sourceClass the fully-qualified name of the class that is being
     *        exited
     * @param sourceMethod the method that is being exited
     */
    public void exiting(String sourceClass, String sourceMethod) {
        log(Level.FINER, sourceClass, sourceMethod, "RETURN");
    }

    /**
     * Logs an exiting message of the specified class and method. The
     * <code>result</code> is included in the message per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class that is being
     *        exited
     * @param sourceMethod the method that is being exited
     * @param result the result included in the log message
     */
    public void exiting(String sourceClass, String sourceMethod,
        Object result) {
        log(Level.FINER, sourceClass, sourceMethod, "RETURN", new Object[] { result });
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void fine(String msg) {
        log(Level.FINE, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void fine(String msg, Object[] params) {
        log(Level.FINE, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void fine(String sourceClass, String sourceMethod, String msg) {
        log(Level.FINE, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void fine(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.FINE, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void finer(String msg) {
        log(Level.FINER, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void finer(String msg, Object[] params) {
        log(Level.FINER, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void finer(String sourceClass, String sourceMethod, String msg) {
        log(Level.FINER, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void finer(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.FINER, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void finest(String msg, Object[] params) {
        log(Level.FINEST, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void finest(String msg) {
        log(Level.FINEST, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging
     *        the message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void finest(String sourceClass, String sourceMethod, String msg) {
        log(Level.FINEST, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void finest(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.FINEST, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Find or create an anonymous {@link Logger} instance.
     *
     * @return an anonymous <code>Logger</code> instance
     */
    public static Logger getAnonymousLogger() {
        return getLogger(ANONYMOUS_NAME);
    }

    /**
     * Find or create an anonymous {@link Logger} instance.
     * 
     * @param resourceBundleName the resource bundle name
     * @return an anonymous <code>Logger</code> instance
     */
    static Logger getAnonymousLogger(String resourceBundleName) {
        return getLogger(ANONYMOUS_NAME, resourceBundleName);
    }

    /**
     * Returns the {@link Filter} used by <code>this</code>.
     *
     * @return the <code>Filter</code> used by <code>this</code> or
     *         <code>null</code> if no <code>Filter</code> is in use
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Returns the {@link Handler}s registered with <code>this</code>.
     *
     * @return the <code>Handler</code>s used by this <code>Logger</code>
     */
    public Handler[] getHandlers() {
        synchronized(handlers) {
            return handlers;
        }
    }


    /**
     * Returns the {@link Level} of <code>this</code>. If no level is set,
     * then <code>Level.CONFIG</code> is returned.
     *
     * @return the <code>Level</code> for <code>this</code>
     */
    public Level getLevel() {
        if(level == null)
            return Level.CONFIG;
        return level;
    }

    /**
     * Find or create a {@link Logger} instance with the specified name.
     *
     * @param name the name of the <code>Logger</code>
     * @return a <code>Logger</code> with the specified name or a new one if
     *         it was not found
     */
    public static synchronized Logger getLogger(String name) {
        return getLogger(name, null);
    }

    /**
     * Find or create a {@link Logger} instance with the specified name.
     *
     * @param name the name of the <code>Logger</code>
     * @param resourceBundleName the name of the resource bundle to be used
     *        to localize log messages
     * @return a <code>Logger</code> with the specified name and specified
     *         resource bundle or a new one if it was not found
     *
     * @throws IllegalArgumentException if the specified resource bundle name
     *         differs from the name of the resource bundle already in use
     */
    public static synchronized Logger getLogger(String name, 
        String resourceBundleName) {
        LogManager manager = LogManager.getLogManager();
        Logger log = manager.getLogger(name);

        if(log == null) {
            manager.addLogger(new Logger(name, null));
            log = manager.getLogger(name);
            log.setLevel(manager.getLevel(name));
        }

        if(resourceBundleName != null) {
            if(log.resourceBundleName == null)
                log.resourceBundleName = resourceBundleName;
            else if(!resourceBundleName.equals(log.resourceBundleName)) {
                throw new IllegalArgumentException(
                    log.resourceBundleName + "!=" + resourceBundleName);
            }
        }
        return log;
    }

    /**
     * Returns the name of <code>this</code>.
     *
     * @return the name of this Logger
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the resource bundle associated with <code>this</code>.
     *
     * @return the resoure bundle associated with <code>this</code> or
     *         <code>null</code> if no resource bundle is associated
     *         with this Logger
     */
    public ResourceBundle getResourceBundle() {
        if(getResourceBundleName() == null)
            return null;
        return ResourceBundle.getBundle(getResourceBundleName());
    }

    /**
     * Returns the name of the resource bundle associated with
     * <code>this</code>.
     *
     * @return the name of the resource bundle associated with
     *         <code>this</code> or null if no resource bundle is associated
     *         with this Logger
     */
    public String getResourceBundleName() {
        return resourceBundleName;
    }

    /**
     * Indicates whether or not <code>this</code> uses {@link Handler}s
     * registered with the {@link LogManager} of <code>this</code>.
     *
     * @return true if <code>this</code> uses <code>Handler</code>s
     *         registered with the <code>LogManager</code> in addition to
     *         this <code>Logger</code>'s <code>Handler</code>s, false
     *         if otherwise
     */
    public boolean getUseGlobalHandlers() {
        return useGlobalHandlers;
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void info(String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void info(String msg, Object[] params) {
        log(Level.INFO, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void info(String sourceClass, String sourceMethod, String msg) {
        log(Level.INFO, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void info(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.INFO, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Returns true if the specified {@link Level} will be passed to
     * <code>this</code> {@link Logger}'s {@link Filter}.
     *
     * @param level the <code>Level</code> of the log event
     * @return true if the specified <code>Level</code> will be passed to
     *         <code>this</code> <code>Logger</code>'s <code>Filter</code>;
     *         false if otherwise
     */
    public boolean isLoggable(Level level) {
        if(getLevel().equals(Level.OFF))
            return false;
        if(level.intValue() < getLevel().intValue())
            return false;
        return true;
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param level the level of the log event
     * @param msg the message to localize and log
     */
    public void log(Level level, String msg) {
        log(level, msg, (Object[]) null);
    }

    /**
     * Logs a message of the specified level. The message is localized and
     * an array of parameters can be used to pass values into the localized
     * string.
     *
     * @param level the level of the log event
     * @param msg the message to localize and log
     * @param params the parameters that should be used to further localize
     *        <code>msg</code>
     */
    public void log(Level level, String msg, Object[] params) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newLogRecord(level, msg, null, null, null, params);
        log(record);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param level the level of the log event
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void log(Level level, String sourceClass, String sourceMethod,
        String msg) {
        log(level, sourceClass, sourceMethod, msg, (Object[]) null);
    }

    /**
     * Logs a message of the specified level. The message is localized and
     * an array of parameters can be used to pass values into the localized
     * string.
     *
     * @param level the level of the log event
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters that should be used to further localize
     *        <code>msg</code>
     */
    public void log(Level level, String sourceClass, String sourceMethod,
        String msg, Object[] params) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newLogRecord(level, msg, sourceClass, sourceMethod, null, params);
        log(record);
    }

    /**
     * Logs a message of the specified level. Also accepts a
     * {@link Throwable}.
     *
     * @param level the level of the log event
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param thrown the <code>Throwable</code> associated with the log event
     */
    public void log(Level level, String sourceClass, String sourceMethod, 
        String msg, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newLogRecord(level, msg, sourceClass, sourceMethod, thrown, null);
        log(record);
    }

    /**
     * Logs a message of the specified level. Also accepts a
     * {@link Throwable}. The caller line is used to
     * identify the calling class and method.
     *
     * @param level the level of the log event
     * @param msg the message to localize and log
     * @param thrown the <code>Throwable</code> associated with the log event
     */
    public void log(Level level, String msg, Throwable thrown) {
        if (!isLoggable(level)) {
            return;
        }

        LogRecord record = newLogRecord(level, msg, null, null, thrown, null);
        log(record);
    }

    private LogRecord newLogRecord(Level level, String msg,
        String sourceClassName, String sourceMethodName,
        Throwable thrown, Object[] params) {
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(name);

        if (sourceClassName == null && sourceMethodName == null) {
            // We'll try just guessing where the call originated from by creating a throwable and looking at its
            // stack trace.  We need the src class name and the src method name.

            boolean passedLoggerInStack = false;

            StringWriter sw;
            {
                Exception ex = new Exception();
                ex.printStackTrace(new PrintWriter(sw = new StringWriter(), true));
            }

            // So, for each stack trace entry...
            StringTokenizer tok = new StringTokenizer(sw.toString(), LINE_SEP);
            String sCurrentLine;
            while(tok.hasMoreTokens()) {
                sCurrentLine = tok.nextToken();
                if (sCurrentLine == null) {
                    continue;
                }

                // sCurrentLine is a single line of the stack trace
                sCurrentLine = sCurrentLine.trim();
                if(!sCurrentLine.startsWith("at ")) {
                    continue;
                }

                if (sCurrentLine.startsWith("at " + (((logRecordClass == null) ? (logRecordClass = classForName(LogRecord.class.getName())) : logRecordClass).getName()))
                    || sCurrentLine.startsWith("at " + (((loggerClass == null) ? (loggerClass = classForName(Logger.class.getName())) : loggerClass).getName()))
                    || sCurrentLine.startsWith("at " + (((logManagerClass == null) ? (logManagerClass = classForName(LogManager.class.getName())) : logManagerClass).getName()))) {
                    // frame belongs to one of the logging classes
                    passedLoggerInStack = true;
                }
                else {
                    if (!passedLoggerInStack) {
                        continue;
                    }

                    String spec = sCurrentLine.substring(sCurrentLine.indexOf("at ") + 3);
                    spec = spec.substring(0, spec.indexOf("("));

                    sourceClassName = spec.substring(0, spec.lastIndexOf("."));
                    sourceMethodName = spec.substring(spec.lastIndexOf(".") + 1);
                    break; // done
                }
            }
        }

        record.setSourceClassName(sourceClassName);
        record.setSourceMethodName(sourceMethodName);
        record.setThrown(thrown);
        record.setParameters(params);
        return record;
    }

    /**
     * Logs a {@link LogRecord}.
     *
     * @param record the <code>LogRecord</code> to be logged
     */
    public void log(LogRecord record) {
        // exit early if we're not supposed to log
        if (filter != null) {
            if (!filter.isLoggable(record)) {
                return;
            }
        }

        // ensure the log record has the correct log name and resource bundle
        record.setLoggerName(name);
        record.setResourceBundle(getResourceBundle());
        record.setResourceBundleName(resourceBundleName);

        // publish to the local handlers
        synchronized(handlers) {
            for (int i = 0; i < handlers.length; ++i) {
                if (handlers[i] != null) {
                    handlers[i].publish(record);
                    handlers[i].flush();
                }
            }
        }

        // Next publish to the global handlers if enabled
        if (getUseGlobalHandlers()) {
            LogManager.getLogManager().publish(record);
        }
    }

    /**
     * Removes a {@link Handler} from <code>this</code>.
     *
     * @param handler the <code>Handler</code> to be removed
     */
    public void removeHandler(Handler handler) {
        synchronized(handlers) {
            Handler[] oldHandlers = handlers;
            handlers = new Handler[0];
            for (int i = 0; i < oldHandlers.length; ++i) {
                if (!handler.equals(oldHandlers[i])) {
                    addHandlerInternal(oldHandlers[i]);
                }
            }
        }
    }

    /**
     * Replaces the current {@link Filter} with a new one. Any messages that
     * are handled by <code>this</code> will be passed to the new
     * <code>Filter</code>.
     *
     * @param newFilter the new <code>Filter</code> for <code>this</code>
     */
    public void setFilter(Filter newFilter) {
        filter = newFilter;
    }

    /**
     * Sets the level of <code>this</code>. Specifies the lowest level of
     * messages that will be submitted to the {@link Filter}.
     *
     * @param newLevel the new <code>Level</code> of <code>this</code>
     */
    public void setLevel(Level newLevel) {
        level = newLevel;
    }

    /**
     * Specifies whether or not <code>this</code> uses {@link Handler}s
     * registered with the {@link LogManager} of <code>this</code>.
     *
     * @param useGlobalHandlers whether or not to use <code>Handler</code>s
     *        registered with the <code>LogManager</code>
     */
    public void setUseGlobalHandlers(boolean useGlobalHandlers) {
        this.useGlobalHandlers = useGlobalHandlers;
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void severe(String msg) {
        log(Level.SEVERE, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,Object[])}.
     *
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void severe(String msg, Object[] params) {
        log(Level.SEVERE, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void severe(String sourceClass, String sourceMethod,
        String msg) {
        log(Level.SEVERE, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void severe(String sourceClass, String sourceMethod,
        String msg, Object[] params) {
        log(Level.SEVERE, sourceClass, sourceMethod, msg, params);
    }

    /**
     * Logs a throw message of the specified class and method.
     *
     * @param sourceClass the fully-qualified name of the class that is
     *        throwing
     * @param sourceMethod the method that is throwing
     * @param thrown the <code>Throwable</code> being thrown
     */
    public void throwing(String sourceClass, String sourceMethod,
        Throwable thrown) {
        log(Level.FINER, sourceClass, sourceMethod, "THROW", thrown);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String)}.
     *
     * @param msg the message to localize and log
     */
    public void warning(String msg) {
        log(Level.WARNING, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized and
     * an array of parameters can be used to pass values into the localized
     * string.
     *
     * @param msg the message to localize and log
     * @param params the parameters that should be used to further localize
     *        <code>msg</code>
     */
    public void warning(String msg, Object[] params) {
        log(Level.WARNING, msg, params);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String)}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     */
    public void warning(String sourceClass, String sourceMethod, String msg) {
        log(Level.WARNING, sourceClass, sourceMethod, msg);
    }

    /**
     * Logs a message of the specified level. The message is localized per
     * {@link #log(Level,String,String,String,Object[])}.
     *
     * @param sourceClass the fully-qualified name of the class logging the
     *        message
     * @param sourceMethod the method that is logging the message
     * @param msg the message to localize and log
     * @param params the parameters used in localizing the message
     */
    public void warning(String sourceClass, String sourceMethod, String msg,
        Object[] params) {
        log(Level.WARNING, sourceClass, sourceMethod, msg, params);
    }

    static Class classForName (String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
