/*
 * Formats ErrorContainer throwables as a class-name header, optionally with the message, followed
 * by the embedded cause's header.
 */
package com.belridex.util.error;

class ErrorHelper
{
    public static String toString (ErrorContainer container,
            boolean hasErrorMessage)
    {
        StringBuffer buf   = new StringBuffer();
        // The cast requires the container to also be a Throwable.
        buf.append (formatError ((Throwable) container, hasErrorMessage));
        Throwable error = container.getError ();
        if (error != null)
        {
            buf.append ("\n\tEmbedded Error: ");
            // The cause's message is always shown, e.g. 'java.io.IOException: disk full'.
            buf.append (formatError (error, true)); // has message
        }
        return buf.toString ();
    }

    // Formats the class name of the error, followed by its message
    // only if requested
    public static String formatError (Throwable error, boolean hasErrorMessage)
    {
        StringBuffer buf   = new StringBuffer();
        buf.append (error.getClass ().getName ()).append (": ");
        // When false, the header ends in ': ' with nothing after it.
        if (hasErrorMessage)
            buf.append (error.getMessage ());
        return buf.toString ();
    }
}
