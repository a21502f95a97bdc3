package com.belridex.util.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A handler that sends log records to a file (and rotates through a
 * series of files once the current one grows past the size limit).
 * The file name is built from a pattern, which by default is taken
 * from a configuration setting such as <PRE>
 *   java.util.logging.FileHandler.pattern=test.log
 * </PRE>
 * which, when applied to
 * <PRE>
 *  Logger lg = Logger.getLogger("foobar");
 *  lg.addHandler(new FileHandler());
 *
 *  for(int i = 0; i < 1000; i++) 
 *    lg.info("Hello world!");
 * </PRE>
 * would create a log file called "test.log".
 *
 */
public class FileHandler extends StreamHandler {

  
  /**
   * The maximum number of bytes to write to any one logfile
   */
  private int limit = -1;

  /**
   * The number of files to use
   */
  private int count = -1;

  /**
   * The pattern to construct the logging file names
   */
  private FilePattern pattern;

  /**
   * The current file that we are logging to
   */
  private File currentFile;

  /** 
   * The current file output stream
   */
  private FileOutputStream fout;

  /**
   * Whether or not to buffer low-level writes
   */
  private static boolean BUFFER = true;

  /**
   * Object used to synchronize on in certain methods
   */
  private String synchKey = "key";

  /**
   * Constructs a file handler with the pattern determined from the
   * LogManager configuration properties
   */
  public FileHandler() throws IOException {
    this(null);
  }

  /**
   * Constructs a file handler with the specified pattern.  Limit and
   * count take their default values.
   */
  public FileHandler(String pattern) throws IOException {
    this(pattern, -1, -1);
  }
  
  /**
   * Constructs a file handler with the specified parameters.
   * A value of -1 for <CODE>limit</CODE> or <CODE>count</CODE>
   * selects the default value.
   */
  public FileHandler(String pat, int limit, int count) 
    throws IOException {

    pattern = new FilePattern(pat);
    
    if(limit == -1) {
      this.limit = getDefaultLimit();

    } else {
      this.limit = limit;
    }

    if(count == -1) {
      this.count = getDefaultCount();

    } else {
      this.count = count;
    }    

    if(getCurrentFile().getParentFile() != null) {
      getCurrentFile().getParentFile().mkdirs();
    }

    resetOutputStream();

    setFormatter(new SimpleFormatter());
  }

  /**
   * Sets up the output stream for the current File
   */
  private void resetOutputStream()
    throws IOException {

    synchronized(synchKey) {

      if(BUFFER) {
        setOutputStream(new BufferedOutputStream(fout = new FileOutputStream(getCurrentFile().getAbsolutePath(), true)));

      } else {
        setOutputStream(fout = new FileOutputStream(getCurrentFile().getAbsolutePath(), true));
      }  
    }
  }

  /**
   * If the current file is too big, start logging to the next file in
   * the sequence.
   */
  public void flush() {
    synchronized(synchKey) {
      super.flush();

      try {
        fout.flush();
        
        if(limit != -1 && getCurrentFile().length() > limit) {
          rotateLogs();
          currentFile = null;
        }

      } catch(IOException ioe) {
        setException(ioe);
      }
    }
  }

  /**
   * Rotates the files.  Each generation is renamed to the next one
   * and generation 0 is deleted.
   */
  private void rotateLogs() throws IOException {
    synchronized(synchKey) {
      for(int i = count-1; i >= 0; i--) {
        
        File f = pattern.resolve(i);
        if(f.isFile()) {
          f.renameTo(pattern.resolve(i+1));
        }
        
        if(i == 0) {
          f = pattern.resolve(0);
          
          if(f != null) {
            f.delete();
          }
        }
      }
      resetOutputStream();
    }
  }

  /**
   * Returns the <CODE>File</CODE> to which we are currently dumping
   * log entries.
   */
  private File getCurrentFile() {
    if(currentFile == null) {
      return currentFile = pattern.resolve(0);

    } else {
      return currentFile;
    }
  }

  /**
   * By default only allow 50000 bytes per file.
   */
  private int getDefaultLimit() {
    return 50000;
  }

  /**
   * We are building upon multiple files, but, by default, only use
   * one of them.
   */
  private int getDefaultCount() {
    return 1;
  }

  /**
   * Returns the appropriate temporary directory
   */
  protected static String getTempDir() {
    try {
      File f = File.createTempFile("java", "templog");
      String temp = f.getParent();
      f.delete();
      return temp;
    } catch(IOException ioe) {
      return "/tmp/";
    }
  }

  /**
   * Used for testing purposes
   */
  public static void main(String[] args) throws Exception {
    String pattern = null;
    if(args.length > 0) {
      pattern = args[0];
    }

    File patFile = new File(new FilePattern(pattern).resolveName(0));
    System.out.println("Pattern resolution: " + patFile);

    Logger lg = Logger.getLogger("foobar");
    lg.addHandler(new FileHandler(pattern));
  
    for(int i = 0; i < 1000; i++) {
      lg.info("The file (" + patFile + ") is now (" +
              patFile.length() + ") bytes");
    }
  }
}
