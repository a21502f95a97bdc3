package com.belridex.util.logging;

/**
 * A <CODE>Handler</CODE> object receives <CODE>LogRecord</CODE>
 * objects from an <CODE>Logger</CODE>.  Subclasses of
 * <CODE>Handler</CODE> determine the destination of the log
 * records.
 *
 */
public abstract class Handler {

  /**
   * The handler's level
   */
  private Level level;

  /**
   * The last exception encountered by the handler
   */
  private Exception exception;

  /**
   * The character encoding used by the handler
   */
  private String encoding;

  /**
   * The current <CODE>Filter</CODE> of the handler
   */
  private Filter filter;

  /**
   * The current formatter used by the handler
   */
  private Formatter formatter;

  /**
   * Constructs an empty <CODE>Handler</CODE>
   */
  protected Handler() {
    setFormatter(new SimpleFormatter());
  }

  /**
   * Closes the handler
   */
  abstract void close();

  /**
   * Flushes the handler's output
   */
  abstract void flush();

  /**
   * Returns the handler's character encoding
   */
  public String getEncoding() {
    return encoding;
  }

  /**
   * Returns the last exception encountered while the handler was
   * writing log records.
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Returns the handler's current filter
   */
  public Filter getFilter() {
    return filter;
  }

  /**
   * Returns the handler's formatter
   */
  public Formatter getFormatter() {
    return formatter;
  }

  /**
   * Returns the handler's level
   */
  public Level getLevel() {
    return level;
  }

  /** 
   * Checks the record against the handler's filter; without a filter
   * every record is loggable
   */
  public boolean isLoggable(LogRecord record) {
    if(getFilter() == null) {
      return true;

    } else {
      return getFilter().isLoggable(record);
    }
  }

  /**
   * If the record passes the logging criteria of this object, it is
   * ``published'' to an appropriate destination.
   */
  abstract void publish(LogRecord record);

  /**
   * Sets the handler's character encoding
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
  
  /**
   * Sets the last <CODE>Exception</CODE> encountered by the
   * handler.
   */
  protected void setException(Exception exception) {
    this.exception = exception;
  }

  /**
   * Sets the handler's filter
   */
  public void setFilter(Filter newFilter) {
    filter = newFilter;
  }

  /**
   * Sets the handler's <CODE>Formatter</CODE>
   */
  public void setFormatter(Formatter newFormatter) {
    formatter = newFormatter;
  }

  /** 
   * Sets the handler's logging level
   */
  public void setLevel(Level newLevel) {
    level = newLevel;
  }

  /**
   * Calls <CODE>close()</CODE> on this handler
   */  
  public void finalize() throws Throwable {
    super.finalize();
    close();
  }

}
