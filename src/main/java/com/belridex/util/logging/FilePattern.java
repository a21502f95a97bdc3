package com.belridex.util.logging;

import java.io.File;

/**
 * Class that handles the semantics of a file pattern.
 */
class FilePattern {

  /**
   * The pattern for creating log file names
   */
  private String pattern;

  /**
   * The separator between files on your operating system
   */
  private String fileSep;

  protected FilePattern(String pattern) {
    this.pattern = getDefaultPattern();
    this.fileSep = System.getProperty("file.separator");

    if(pattern != null) {
      this.pattern = pattern;
    }
  }

  /**
   * Returns the default pattern to use to construct file names.
   */
  private String getDefaultPattern() {
    String pat = LogManager.getLogManager().getProperty("java.util.logging.FileHandler.pattern");
    
    if(pat == null || pat.length() == 0) {
      pat = "%t/java%u.log";
    }
    
    return pat;
  }

  /**
   * Creates the <CODE>File</CODE> for the specified generation number
   */
  protected File resolve(int generation) {
    return new File(resolveName(generation));
  }

  /**
   * Turns the pattern into a filename for the specified generation
   */
  protected String resolveName(int generation) {
    StringBuffer buf = new StringBuffer(pattern);

    int index = -1;
    while((++index) < buf.length()) {
      if(buf.charAt(index) == '/') {
        buf.deleteCharAt(index);
        buf.insert(index, fileSep);

      } else if(buf.charAt(index) == '%' &&
                index != (buf.length()-1)) {

        buf.deleteCharAt(index);
        switch(buf.charAt(index)) {
        case 't':
          buf.deleteCharAt(index);
          buf.insert(index, FileHandler.getTempDir());
          break;

        case 'h':
          buf.deleteCharAt(index);
          buf.insert(index, System.getProperty("user.home"));
          break;

        case 'u':
          // no unique number is generated; it is always 0
          buf.deleteCharAt(index);
          buf.insert(index, 0);
          break;
          
        case 'g':
          buf.deleteCharAt(index);
          buf.insert(index, generation);
          break;

        default:
        }
      }
    }
    
    // without %g in the pattern, older generations get it as a suffix
    if(generation > 0 && pattern.indexOf("%g") == -1) {
      buf.append('.').append(generation);
    }
    return buf.toString();
  }
}
