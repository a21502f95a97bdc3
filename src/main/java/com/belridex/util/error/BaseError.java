/*
 * An Error that can hold an embedded cause and print it under its own formatted header. setError
 * keeps the inner cause of a wrapping ErrorContainer, and _hasErrorMessage tells ErrorHelper
 * whether to show this error's own message.
 */
package com.belridex.util.error;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BaseError extends Error
    implements ErrorContainer
{
    private Throwable _error     = null;
    // whether the message is included when formatting this error
    private boolean _hasErrorMessage  = false;

    public BaseError ()
    {
        super ();
    }

    public BaseError (String s)
    {
        super (s);
        _hasErrorMessage = true;
    }

    /**
     * Requires a non-null t; its message is copied but hidden when formatting, since the flag
     * stays false.
     */
    public BaseError (Throwable t)
    {
        super (t.getMessage ());
        _hasErrorMessage = false;
        setError (t);
    }

    public BaseError (String s, Throwable t)
    {
        super (s);
        _hasErrorMessage = true;
        setError (t);
    }

    public Throwable getError ()
    {
        return _error;
    }

    /**
     * If err is a container that already holds a cause, that cause is kept instead: wrapping a
     * BaseError holding an IOException stores the IOException.
     */
    public void setError (Throwable err)
    {
        if (err instanceof ErrorContainer &&
            ((ErrorContainer) err).getError () != null)
            _error = ((ErrorContainer) err).getError ();
        else
            _error = err;
    }

    public String toString ()
    {
        return ErrorHelper.toString (this, _hasErrorMessage);
    }

    public void printStackTrace ()
    {
        printStackTrace (System.err);
    }

    public void printStackTrace (PrintStream s)
    {
        // With a cause, only the header is printed, then the cause's trace in place of this
        // error's own trace.
        if (_error != null)
        {
            s.print (ErrorHelper.formatError (this, _hasErrorMessage));
            s.print ("\n\tEmbedded Exception: ");
            _error.printStackTrace (s);
        }
        else
            super.printStackTrace (s);
    }

    public void printStackTrace (PrintWriter s)
    {
        if (_error != null)
        {
            s.print (ErrorHelper.formatError (this, _hasErrorMessage));
            s.print ("\n\tEmbedded Exception: ");
            _error.printStackTrace (s);
        }
        else
            super.printStackTrace (s);

    }
}
