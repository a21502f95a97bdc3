package com.belridex.util.app;

import java.io.FileWriter;
import java.io.Writer;

/**
 * Provides a writer that appends to the configured log file.
 */
public class FileWriterProvider
    implements WriterProvider
{
    public Writer getWriter()
        throws Exception {
        String log = Prefs.getString(this, "log-file", "log");
        return new FileWriter(log, true);
    }
}
