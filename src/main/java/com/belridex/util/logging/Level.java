package com.belridex.util.logging;

import java.io.Serializable;

/**
 * Rather than using an integer value to indicate the log level, the
 * <CODE>Level</CODE> class is used to describe the different log
 * levels.  Standard names are provided for common logging situations.
 * However, applications can define other levels as necessary.
 *
 */
public class Level implements Serializable {

  /**
   * The name of the <CODE>OFF</CODE> level
   */
  private static String OFF_NAME = "OFF";

  /**
   * The name of the <CODE>SEVERE</CODE> level
   */
  private static String SEVERE_NAME = "SEVERE";

  /**
   * The name of the <CODE>WARNING</CODE> level
   */
  private static String WARNING_NAME = "WARNING";

  /**
   * The name of the <CODE>INFO</CODE> level
   */
  private static String INFO_NAME = "INFO";

  /**
   * The name of the <CODE>CONFIG</CODE> level
   */
  private static String CONFIG_NAME = "CONFIG";

  /**
   * The name of the <CODE>FINE</CODE> level
   */
  private static String FINE_NAME = "FINE";

  /**
   * The name of the <CODE>FINER</CODE> level
   */
  private static String FINER_NAME = "FINER";

  /**
   * The name of the <CODE>FINEST</CODE> level
   */
  private static String FINEST_NAME = "FINEST";
  
  /**
   * The name of the <CODE>ALL</CODE> level
   */
  private static String ALL_NAME = "ALL";
 
  /**
   * The level that enables any message to be logged.
   */
  public static Level ALL =
    new Level(ALL_NAME, -1);

  /**
   * The level for messages about configuration information
   */
  public static Level CONFIG =
    new Level(CONFIG_NAME, 4);

  /**
   * The log level to use for tracing throught the program (middle
   * verbosity)
   */
  public static Level FINE =
    new Level(FINE_NAME, 3);

  /**
   * The log level to use for messages that are very verbose
   * (moderate verbosity)
   */
  public static Level FINER = 
    new Level(FINER_NAME, 2);
  
  /**
   * The log level to use for messages that trap out *every* little
   * thing you are doing (max verbosity)
   */
  public static Level FINEST =
    new Level(FINEST_NAME, 1);

  /**
   * Level for informative messages
   */
  public static Level INFO = 
    new Level(INFO_NAME, 5);

  /**
   * The log level to use for everything else (i.e never display
   * output)
   */
  public static Level OFF = 
    new Level(OFF_NAME, 999); 

  /**
   * Log level to use for exceedingly bad events
   */
  public static Level SEVERE = 
    new Level(SEVERE_NAME, 7);  

  /**
   * Log level to use for warning messages
   */
  public static Level WARNING = 
    new Level(WARNING_NAME, 6);
  
  private String name;
  private int value;

  protected Level(String name, int value) {
    this.name = name;
    this.value = value;
  }

  // Methods

  public boolean equals(Object other) {
    if (!(other instanceof Level)) {
      return false;
    } else {
      return ((Level) other).intValue() == intValue();
    }
  }

  /**
   * Returns the level's value as an integer
   */
  public int intValue() {
    return value;
  }

  /**
   * Converts a string to a level.
   *
   * @return The matching level, or <CODE>null</CODE> if the name
   * is unknown or <CODE>null</CODE>
   */
  public static Level parse(String name) {

    if (ALL_NAME.equalsIgnoreCase(name)) {
      return ALL;
    } else if (CONFIG_NAME.equalsIgnoreCase(name)) {
      return CONFIG;
    } else if (FINE_NAME.equalsIgnoreCase(name)) {
      return FINE;
    } else if (FINER_NAME.equalsIgnoreCase(name)) {
      return FINER;
    } else if (FINEST_NAME.equalsIgnoreCase(name)) {
      return FINEST;
    } else if (INFO_NAME.equalsIgnoreCase(name)) {
      return INFO;
    } else if (OFF_NAME.equalsIgnoreCase(name)) {
      return OFF;
    } else if (SEVERE_NAME.equalsIgnoreCase(name)) {
      return SEVERE;
    } else if (WARNING_NAME.equalsIgnoreCase(name)) {
      return WARNING;
    } else {
      return null;
    }
  }
  
  public String toString() {
    return name;
  }
}
