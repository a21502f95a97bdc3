package com.belridex.util.app;

import java.io.Writer;

/**
 * Object that provides a Writer to print to.
 */
public interface WriterProvider 
{
    /**
     * Get a writer to print to.
     * @exception Exception if something goes wrong creating the writer.
     */
    public Writer getWriter() throws Exception;
}
