/*
 * Lets a throwable expose and replace an embedded cause for formatting.
 */
package com.belridex.util.error;

public interface ErrorContainer
{
    public Throwable getError ();

    public void setError (Throwable t);
}
