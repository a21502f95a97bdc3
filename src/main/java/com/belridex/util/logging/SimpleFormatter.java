package com.belridex.util.logging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleFormatter takes a {@link LogRecord} and outputs the date, time,
 * source class name, method name, log level, and log message.
 * 
 * An example of output is provided below:
  
   [date] com.example.demo.SimpleGUI beep
   INFO: Testing CONFIG level
  
 *
 */
public class SimpleFormatter extends Formatter
{
    private static String LINE_SEP = System.getProperty("line.separator");

    /** A date format; the output of {@link #format(LogRecord)} does not use it. */
    private SimpleDateFormat dateFormat;

    /**
     * Instantiate a new SimpleFormatter with the default properties.
     */
    public SimpleFormatter()
    {
        dateFormat = new SimpleDateFormat("M, d Y h:m:s a");
    }

    /**
     * Format the given {@link LogRecord}.
     * 
     * @param record The <code>LogRecord</code> to be formatted.
     * 
     * @return A formatted log record.
     */
    public String format(LogRecord record)
    {
        Level level = record.getLevel();
        String msg = record.getMessage();
        record.getThreadID();
        long logTime = record.getMillis();
        record.getParameters();
        record.getSequenceNumber();
        String sourceClassName = record.getSourceClassName();
        String sourceMethodName = record.getSourceMethodName();
        record.getThrown();
        record.getThrownBackTrace();
        record.getLoggerName();
    
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(logTime)) + " " + sourceClassName + " " + sourceMethodName + LINE_SEP + level + ": " + msg + LINE_SEP;

    }
}
