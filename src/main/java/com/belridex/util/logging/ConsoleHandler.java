package com.belridex.util.logging;

/**
 * A <CODE>ConsoleHandler</CODE> object sends out <CODE>LogRecord</CODE>s
 * to <CODE>System.err</CODE>.
 *
 */

public class ConsoleHandler extends StreamHandler {

  /**
   * Constructs a new <CODE>ConsoleHandler</CODE>.
   */ 
  public ConsoleHandler() {
    setOutputStream(System.err);
  }

  /**
   * Only calls <CODE>flush()</CODE>; <CODE>System.err</CODE> is
   * not closed.
   */
  public void close() {
    flush();
  }

}
