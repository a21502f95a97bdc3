package com.belridex.util.logging;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * LogRecord objects are used to pass logging requests around.
 *
 */

public class LogRecord implements Serializable {

  /**
   * The importance of the record
   *
   * @see #getLevel
   * @see #setLevel
   */
  private Level level;

  /**
   * The non-localized message that will be logged
   *
   * @see #getMessage
   * @see #setMessage
   */
  private String msg;

  /**
   * An identifier for the system thread.  Any scheme to uniquely tie
   * a thread to the record will suffice.
   *
   * @see #getThreadID
   * @see #setThreadID
   */
  private int threadID;

  /**
   * Time in milliseconds from January 1, 1970, UTC, when the
   * <CODE>LogRecord</CODE> was created
   *
   * @see #getMillis
   * @see #setMillis
   */
  private long logTime;

  /**
   * The parameters to the message
   *
   * @see #getParameters
   * @see #setParameters
   */
  private Object[] parameters;

  /**
   * The <CODE>ResourceBundle</CODE> that is used as a basis to
   * localize the log message
   *
   * @see #getResourceBundle
   * @see #setResourceBundle
   */
  private ResourceBundle resourceBundle;

  /**
   * The name of the resource bundle for localization
   *
   * @see #getResourceBundleName
   * @see #setResourceBundleName
   */
  private String resourceBundleName;

  /**
   * A unique number for this log record
   *
   * @see #getSequenceNumber
   * @see #setSequenceNumber
   */
  private long sequenceNumber;

  /**
   * The name of the class that was involved in issuing a log request
   *
   * @see #getSourceClassName
   * @see #setSourceClassName
   */
  private String sourceClassName;

  /**
   * The name of the method that was involved in issuing a log request
   *
   * @see #getSourceMethodName
   * @see #setSourceMethodName
   */
  private String sourceMethodName;

  /**
   * If the logging request struck an error, this tells which
   * <CODE>Throwable</CODE> was thrown
   *
   * @see setThrown
   * @see getThrown
   */
  private Throwable thrown;

  /**
   * The backtrace of <CODE>thrown</CODE> contained in a
   * <CODE>String</CODE>
   */
  private String thrownBackTrace;
  
  /**
   * Name of the logger
   *
   * @see getLoggerName
   * @see setLoggerName
   */
  private String loggerName;

  /**
   * The next id for a <CODE>LogRecord</CODE>.  Used by the
   * constructor to generate the id.
   *
   * @see setSequenceNumber
   */
  private static int sequences = 1;

  /**
   * Constructs a <CODE>LogRecord</CODE> with a log level of 
   * <CODE>level</CODE> and a logging message of <CODE>msg</CODE>
   *
   * @see Logger
   */
  public LogRecord(Level level, String msg) {
    setLevel(level);
    setMessage(msg);
    setThreadID(Thread.currentThread().hashCode());
    setMillis(System.currentTimeMillis());
    synchronized(logRecordClass == null ? (logRecordClass = loadClass("com.belridex.util.logging.LogRecord")) : logRecordClass) {
      setSequenceNumber(sequences++);
    }
  }

  /**
   * Returns the log record's level
   */
  public Level getLevel() {
    return level;
  }

  /**
   * Returns the name of the <CODE>Logger</CODE> that logged this
   * record.
   */
  public String getLoggerName() {
    return loggerName;
  }

  /**
   * Returns the log record's non localized message
   */
  public String getMessage() {
    return msg;
  }

  /**
   * Returns the time in milliseconds from January 1, 1970 when the
   * request for this <CODE>LogRecord</CODE> was created
   */
  public long getMillis() {
    return logTime;
  }

  /**
   * Returns the parameters for the log message, or <CODE>null</CODE>
   * if the parameters have not been set.
   *
   * @see setParameters
   */
  public Object[] getParameters() {
    return parameters;
  }

  /**
   * Returns the <CODE>ResourceBundle</CODE> that will be used as a
   * basis to localize the message
   */
  public ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  /**
   * Returns the name of the resource bundle to use to localize a
   * message
   */
  public String getResourceBundleName() {
    return resourceBundleName;
  }

  /**
   * Returns the log records sequence number
   */
  public long getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Returns the name of the class that made the logging request.
   *
   * @see Logger
   */
  public String getSourceClassName() {
    return sourceClassName;
  }

  /**
   * Returns the method that made the original logging request
   */
  public String getSourceMethodName() {
    return sourceMethodName;
  }

  /**
   * Returns the thread id of this <CODE>LogRecord</CODE>
   */
  public int getThreadID() {
    return threadID;
  }

  /**
   * Returns the thrown object for this <CODE>LogRecord</CODE>
   */
  public Throwable getThrown() {
    return thrown;
  }

  /**
   * Returns the backtrace of {@link #getThrown} as a
   * <CODE>String</CODE>
   */
  public String getThrownBackTrace() {
    return thrownBackTrace;
  }
  
  /**
   * Sets the log record's level
   */ 
  public void setLevel(Level level) {
    this.level = level;
  }

  /**
   * Sets the name of the <CODE>Logger</CODE> that logged this
   * record
   */
  public void setLoggerName(String name) {
    loggerName = name;
  }

  /**
   * Sets the log record's the non-localized message
   */
  public void setMessage(String message) {
    this.msg = message;
  }

  /**
   * Sets the date when this record was created
   */
  public void setMillis(long millis) {
    logTime = millis;
  }

  /**
   * Sets the parameters that should go with this log message.
   */
  public void setParameters(Object[] parameters) {
    this.parameters = parameters;
  }

  /**
   * Sets the <CODE>ResourceBundle</CODE> that should be used when
   * localizing this message
   */
  public void setResourceBundle(ResourceBundle bundle) {
    resourceBundle = bundle;
  }

  /**
   * Sets the name of the <CODE>ResourceBundle</CODE> to localize this
   * message.
   */
  public void setResourceBundleName(String name) {
    resourceBundleName = name;
  }

  /**
   * Sets the sequence number for this logging request
   */
  public void setSequenceNumber(long seq) {
    this.sequenceNumber = seq;
  }

  /**
   * Sets the name of the class associated with this log record
   */
  public void setSourceClassName(String sourceClassName) {
    this.sourceClassName = sourceClassName;
  }

  /**
   * Sets the name of the method that was associated with this request
   */
  public void setSourceMethodName(String sourceMethodName) {
    this.sourceMethodName = sourceMethodName;
  }

  /**
   * Sets the id of the thread issuing this log request
   */
  public void setThreadID(int threadID) {
    this.threadID = threadID;
  }

  /**
   * Sets the <CODE>Throwable</CODE> that generated this error
   */
  public void setThrown(Throwable thrown) {
    this.thrown = thrown;
  }

  static Class logRecordClass;
  static Class loadClass(String className) {
    try {
      return Class.forName(className);

    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
