package com.belridex.kodo.impl.jdbc.runtime;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;

/**
 * Utility class for handling SQLExceptions.
 *
 */
public class SQLExceptions
{
    /**
     * Wraps the given exception in JDOFatalDataStoreException.
     */
    public static JDOFatalDataStoreException throwFatal(SQLException e) {
        return new JDOFatalDataStoreException(msg(e), e);
    }

    /**
     * Wraps the given exception in JDODataStoreException.
     */
    public static JDODataStoreException throwDataStore(SQLException e) {
        return new JDODataStoreException(msg(e), e);
    }

    /**
     * Return the error message for the given SQL exception, including the
     * error code and state.
     */
    private static String msg(SQLException e) {
        try {
            return e.toString() + " [code=" + e.getErrorCode() + ";state="+ e.getSQLState() + "]";
        }
        catch (Exception e1) {
            try {
                return e.toString();
            }
            catch (Exception e2)
	    {
	    }
        }
        return "";
    }

    /**
     * Build an array of all exceptions in the next-exception and
     * next-warning chains of the given exception.
     */
    public static Throwable[] exceptions(Throwable t) {
        if (!(t instanceof SQLException))
            return new Throwable[]{ t };
        SQLException e = (SQLException) t;

        List ex = new LinkedList();
        ex.add(e);

        try {
            SQLException nextException;
            while ((nextException = e.getNextException()) != null &&
                !ex.contains(nextException))
                ex.addAll(Arrays.asList(exceptions(nextException)));
        } catch (Exception ignore) {
        }

        if (e instanceof SQLWarning) {
            try {
                SQLWarning nextWarning;
                while ((nextWarning = ((SQLWarning) e).getNextWarning()) != null
                    && !ex.contains(nextWarning))
                    ex.addAll(Arrays.asList(exceptions(nextWarning)));
            } catch (Exception ignore) {
            }
        }
        return (Throwable[]) ex.toArray(new Throwable[0]);
    }
}
