package com.belridex.util.logging;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>StreamHandler</code> is used to publish logger messages to an
 * {@link OutputStream}.
 *
 */
public class StreamHandler extends Handler {
    private OutputStream out;
    private String encoding;

    /**
     * Constructor for <code>StreamHandler</code>.
     */
    public StreamHandler() {
    }

    /**
     * Constructor for <code>StreamHandler</code>.
     *
     * @param out the {@link OutputStream} used to receive log messages
     * @param formatter the <code>Formatter</code> used to format log
     *        messages
     */
    public StreamHandler(OutputStream out, Formatter formatter) {
        setOutputStream(out);
        setFormatter(formatter);
    }

    /**
     * Flushes and closes <code>this</code>.
     */
    public void close() {
        try {
            flush();
            if(out != null)
                out.close();
        } catch(IOException ioe) {
            setException(ioe);
        }
    }

    /**
     * Flushes the associated {@link OutputStream}, if any.
     */
    public void flush() {
        try {
            if(out != null)
                out.flush();
        } catch(IOException ioe) {
            setException(ioe);
        }
    }

    /**
     * Indicates whether <code>this</code> is currently enabled for logging
     * the specified {@link LogRecord}.
     *
     * @param record the <code>LogRecord</code> to test
     * @return the result of the
     *         {@link Handler#isLoggable(LogRecord) super.isLoggable} method
     */
    public boolean isLoggable(LogRecord record) {
        return super.isLoggable(record);
    }

    /**
     * Writes a {@link LogRecord} to the application specified 
     * {@link OutputStream}.
     *
     * @param record the <code>LogRecord</code> to be published
     */
    public void publish(LogRecord record) {
        try {
            if(encoding == null)
                out.write(getFormatter().format(record).getBytes());
            else {
                out.write(getFormatter().format(record).getBytes(encoding));
            }
        } catch(IOException ioe) {
            setException(ioe);
        }
    }

    /**
     * Specifies the encoding for <code>this</code>.
     *
     * @param encoding the encoding type
     */
    public void setEncoding(String encoding) {
        super.setEncoding(encoding);
        this.encoding = encoding;
    }

    /**
     * Sets the {@link OutputStream} associated with <code>this</code>.
     *
     * @param out the <code>OutputStream</code> to be set for
     *        <code>this</code>
     */
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }
}
