package com.belridex.util.logging;

/**
 * A filter provides a way for a user to prohibit certain messages
 * from being logged.
 *
 */
public interface Filter {

  /**
   * Checks to see whether or not a <CODE>LogRecord</CODE> should be
   * logged or not.
   *
   * @return <CODE>true</CODE> if the <CODE>LogRecord</CODE> should
   * be logged; <CODE>false</CODE> if it should not be
   */
  public boolean isLoggable(LogRecord record);

}
