/*
 * Supplies a new OutputStreamWriter over System.err each time a writer is requested.
 */
package com.belridex.util.app;

import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Provides a Writer on System.err.
 */
public class StdErrWriterProvider implements WriterProvider 
{
    public Writer getWriter ()
    {
	return new OutputStreamWriter (System.err);
    }
}
