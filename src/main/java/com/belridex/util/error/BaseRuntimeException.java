/*
 * An unchecked exception that can carry an embedded cause; toString and printStackTrace delegate
 * formatting to ErrorHelper. setError keeps the inner cause of a wrapping ErrorContainer, and
 * _hasErrorMessage is set only by the constructors taking a message string.
 */
package com.belridex.util.error;

import java.io.PrintStream;
import java.io.PrintWriter;

public class BaseRuntimeException extends RuntimeException
    implements ErrorContainer
{
    private Throwable _error          = null;
    // whether the message is included when formatting this exception
    private boolean _hasErrorMessage  = false;

    public BaseRuntimeException ()
    {
        super ();
    }

    public BaseRuntimeException (String s)
    {
        super (s);
        _hasErrorMessage = true;
    }

    public BaseRuntimeException (Throwable t)
    {
        // A null t fails here. Its message becomes this exception's message but is omitted from
        // formatted output.
        super (t.getMessage ());
        _hasErrorMessage = false;
        setError (t);
    }

    public BaseRuntimeException (String s, Throwable t)
    {
        super (s);
        _hasErrorMessage = true;
        setError (t);
    }

    public Throwable getError ()
    {
        return _error;
    }

    public void setError (Throwable err)
    {
        // Unwraps one level: a container whose getError is null is stored as itself, otherwise its
        // cause is stored.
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
        if (_error != null)
        {
            s.print (ErrorHelper.formatError (this, _hasErrorMessage));
            s.print ("\n\tEmbedded Exception: ");
            _error.printStackTrace (s);
        }
        else
            super.printStackTrace (s);
    }

    /**
     * Same as the PrintStream version: with a cause, prints the header, an 'Embedded Exception'
     * label, then the cause's trace.
     */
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
