/*
 * Exception type for parse failures; each constructor forwards its message, cause or both to the
 * matching BaseRuntimeException constructor, and the no-argument one implicitly calls super().
 */
package com.belridex.util.parse;

import com.belridex.util.error.BaseRuntimeException;

public class ParseException
    extends BaseRuntimeException
{
    public ParseException()
    {
    }

    public ParseException(String message)
    {
        super(message);
    }

    public ParseException(Throwable error)
    {
        super(error);
    }

    public ParseException(String message, Throwable error)
    {
        super(message, error);
    }
}
