package com.belridex.util.logging;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LogManager {

  /** The singleton log manager */
  private static LogManager theManager;

  /**
   * The global handlers
   */
  private Handler[] handlers = new Handler[0];
  
  /**
   * The list of property change listeners in this log manager
   *
   * @see #addPropertyChangeListener
   * @see #removePropertyChangeListener
   */
  private ArrayList listeners;

  /**
   * The Properties specifying the configuration information for the
   * logging system.  It will take most of its information from the
   * system properties
   */
  private Properties properties;

  /**
   * The registered loggers in this LogManager
   */
  private Map loggers;

  static Class logManagerClass;
  static {
    String logClass = System.getProperty("java.util.logging.manager",
                                         (logManagerClass == null ?
                                          (logManagerClass = loadClass("com.belridex.util.logging.LogManager")) : logManagerClass).getName());
    
    try {
      
      theManager = (LogManager)Class.forName(logClass).newInstance();
      
    } catch(Exception e) {
      throw new IllegalStateException("init: (" + logClass + "): " +
                                      e.getClass().getName() + ":" +
                                      e.getMessage());
    }
  }

  /**
   * Default constructor.
   */
  protected LogManager() {
    loggers = new HashMap();
    listeners = new ArrayList();
    properties = System.getProperties();

    addGlobalHandler(new ConsoleHandler());
  }

  /**
   * Adds a global handler to the end of the global list.  Other
   * handlers will take precedence.
   */
  public void addGlobalHandler(Handler handler) {
    synchronized(handlers) {
      addHandlerInternal(handler);
    }
  }

  /**
   * Add the specified <CODE>Handler</CODE> to the array of handlers
   */
  private void addHandlerInternal(Handler handler) {
    Handler[] old = handlers;
    handlers = new Handler[old.length + 1];
    for(int i = 0; i < old.length; i++) {
      handlers[i] = old[i];
    }
    handlers[handlers.length - 1] = handler;
  }

  /**
   * Adds a logger to the <CODE>LogManager</CODE>
   *
   * @return <CODE>true</CODE> if the logger was added (there was no
   * already existing logger with that name); <CODE>false</CODE> if
   * there was logger with that name.
   *
   * @see com.belridex.util.logging.Logger
   */
  public boolean addLogger(Logger l) {
    synchronized(loggers) {
      if(loggers.get(l.getName()) != null) {
        return false;

      } else {
        loggers.put(l.getName(), l);
        return true;
      }
    }
  }

  /**
   * Adds a class to the list of log listeners registered with this
   * manager
   *
   * @see PropertyChangeListener
   */
  public void addPropertyChangeListener(PropertyChangeListener l) {
    synchronized(listeners) {
      listeners.add(l);
    }
  }

  /**
   * Check that the current context is trusted to modify the logging
   * configuration.  This implementation performs no check.
   */
  public void checkAccess() {

  }
  
  /**
   * Flush all of the handlers
   */
  public void flush() {
    synchronized(handlers) {
      for(int i = 0; i < handlers.length; i++) {
        handlers[i].flush();
      }
    }
  }

  /**
   * Returns the global handlers
   */
  public Handler[] getGlobalHandlers() {
    return handlers;
  }

  /**
   * Returns the <CODE>Level</CODE> for the specified
   * <CODE>Logger</CODE>
   *
   * @param name The name of the desired logger
   *
   * @return An appropriate log level.  If the logger does not yet
   * exist, it returns <CODE>Level.INFO</CODE>.
   */
  public Level getLevel(String name) {
    
    Logger log = (Logger)loggers.get(name);

    if(log == null) {
      return Level.INFO;

    } else {
      return log.getLevel();
    }
  }

  /**
   * Returns a <CODE>Logger</CODE> with that name or
   * <CODE>null</CODE> if it doesn't exist
   */
  public Logger getLogger(String name) {
    return (Logger)loggers.get(name);
  }

  /**
   * Returns an enumeration of all of the currently defined loggers'
   * names
   */
  public Enumeration getLoggerNames() {
    return (new Vector(loggers.keySet())).elements();
  }

  /**
   * Returns the singleton <CODE>LogManager</CODE>
   */
  public static LogManager getLogManager() {
    return theManager;
  }

  /**
   * Returns the value of the specified log property.
   *
   * @return The value of the specified property or
   * <CODE>null</CODE> if it is not found
   */
  public String getProperty(String name) {
    return properties.getProperty(name);
  }

  /**
   * Publishes the <CODE>LogRecord</CODE> to all <CODE>Handler</CODE>s
   */
  public void publish(LogRecord record) {
    for(int i = 0; i < handlers.length; i++) {
      if(handlers[i] != null && record != null) {
        handlers[i].publish(record);
      }
    }
  }

  /**
   * Resets the configuration to one backed by the system properties
   */
  public void readConfiguration() throws IOException {
    properties = new Properties(System.getProperties());
  }

  /**
   * Causes the current configuration to be re-read using the
   * specified <CODE>InputStream</CODE>
   */
  public void readConfiguration(InputStream ins) throws IOException {
    properties = new Properties(System.getProperties());
    properties.load(ins);
  }

  /**
   * Removes all of the global log handlers
   */
  public void removeAllGlobalHandlers() {
    synchronized(handlers) {
      handlers = new Handler[0];
    }   
  }

  /**
   * Removes an existing global handler
   */
  public void removeGlobalHandler(Handler handler) {
    synchronized(handlers) {
      Handler[] oldHandlers = handlers;
      handlers = new Handler[0];
      
      for(int i = 0; i < oldHandlers.length; i++) {
        if(!oldHandlers[i].equals(handler)) {
          addHandlerInternal(oldHandlers[i]);
        }
      } 
    }
  }

  /**
   * Removes a previously added property change listener
   *
   * @see LogManager#addPropertyChangeListener
   * @see PropertyChangeListener
   */
  public void removePropertyChangeListener(PropertyChangeListener l) {
    synchronized(listeners) {
      listeners.remove(l);
    }
  }

  /**
   * Sets the <CODE>Level</CODE> for the specified
   * <CODE>Logger</CODE>; does nothing if the logger does not exist
   *
   * @param name The name of the desired logger
   */
  public void setLevel(String name, Level level) {
    
    Logger log = getLogger(name);

    if(log != null) {
      log.setLevel(level);
    }

    return;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);

    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
