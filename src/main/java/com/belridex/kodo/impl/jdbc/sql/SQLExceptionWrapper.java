/*
 * Wraps a SQLException so that its message is prefixed with the SQL that failed, while stack
 * traces, error code, SQL state and exception chaining all go to the wrapped exception.
 */
package com.belridex.kodo.impl.jdbc.sql;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * A wrapper that adds the offending SQL to the exception stack
 * message.
 *
 */
public class SQLExceptionWrapper
    extends SQLException
{
    private String offendingSQL;
    private SQLException wrapped;

    public SQLExceptionWrapper(SQLException wrapped, String offendingSQL)
    {
        // The superclass is built with no arguments, so its own message and state stay empty; each
        // overridden getter reads from the wrapped exception.
        this.wrapped = wrapped;
        this.offendingSQL = offendingSQL;
    }

    public void printStackTrace(PrintWriter writer)
    {
        wrapped.printStackTrace(writer);
    }

    public void printStackTrace(PrintStream stream)
    {
        wrapped.printStackTrace(stream);
    }

    public String getMessage()
    {
        // For example, "[SQL=SELECT 1] bad syntax".
        return "[SQL=" + offendingSQL + "] " + wrapped.getMessage();
    }

    public int getErrorCode()
    {
        return wrapped.getErrorCode();
    }

    public SQLException getNextException()
    {
        return wrapped.getNextException();
    }

    public String getSQLState()
    {
        return wrapped.getSQLState();
    }

    public void setNextException(SQLException ex)
    {
        wrapped.setNextException(ex);
    }
}
