/*
 * A BaseError subtype whose constructors pass straight through, so it stores, formats and prints
 * causes exactly as BaseError does.
 */
package com.belridex.util.error;

public class FatalError extends BaseError
{

    public FatalError ()
    {
        super ();
    }

    public FatalError (String s)
    {
        super (s);
    }

    public FatalError (Throwable t)
    {
        super (t);
    }

    public FatalError (String s, Throwable t)
    {
        super (s, t);
    }
}
