package com.belridex.util.logging;

/**
 * The <CODE>Formatter</CODE> class is used by <CODE>Handler</CODE>s
 * to turn a <CODE>LogRecord</CODE> into a user-friendly format.
 *
 */
public abstract class Formatter {

  /**
   * Constructs a <CODE>Formatter</CODE>
   */
  protected Formatter() {

  }

  /**
   * Formats a <CODE>LogRecord</CODE> into a string.  Subclasses
   * should implement this method.
   */
  public abstract String format(LogRecord record);
  
  /**
   * Formats a <CODE>LogRecord</CODE>'s message into a suitable
   * <CODE>String</CODE>.  By default the message is returned as is.
   */
  public String formatMessage(LogRecord record) {
    String message = record.getMessage();
    return message;
  }

  /**
   * Returns the header to be used.  By default, this method returns
   * an empty string. 
   *
   * @param h The <CODE>Handler</CODE> for which we are generating a
   * header
   */
  public String getHead(Handler h) {
    return "";
  }

  /**
   * Returns the tail to be used.  By default, this method returns
   * an empty string.
   *
   * @param h The <CODE>Handler</CODE> which we are generating a tail
   */
  public String getTail(Handler h) {
    return "";
  }

}
