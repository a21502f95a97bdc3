package com.belridex.util.app;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes to all streams at once.
 */
class MultiWriter
    extends Writer
{
    private Writer[] _streams = null;

    /**
     * Creates a new MultiWriter object, and specifies the streams to
     * write to
     */
    protected MultiWriter(Writer[] streams) {
        _streams = streams;
    }

    /**
     * Write buffer to streams
     */
    public void write(char[] buf, int offset, int len)
        throws IOException {
        if(_streams != null) {
            for(int i = 0; i < _streams.length; i++) {
                _streams[i].write(buf, offset, len);
            }
        }
    }

    /**
     * Flushes streams
     */
    public void flush()
        throws IOException {
        if(_streams != null) {
            for(int i = 0; i < _streams.length; i++) {
                _streams[i].flush();
            }
        }
    }

    /**
     * Closes streams
     */
    public void close()
        throws IOException {
        if(_streams != null) {
            for(int i = 0; i < _streams.length; i++) {
                _streams[i].close();
            }
        }
    }
}
