package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.sql.Update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * The {@link ClobMapping} for Oracle: the row gets an empty CLOB, and
 * {@link #insert} then writes the text through its locator.
 *
 */
public class OracleClobMapping
    extends ClobMapping
{
    /**
     * Value set in place of a clob; the dictionary writes it as
     * <code>EMPTY_CLOB()</code>.
     */
    public static final Object EMPTY_CLOB = new Object();

    public void set(Update stmnt, Object value, List params)
    {
        if (!isReadOnly())
            stmnt.set(_column, (value == null) ? null : EMPTY_CLOB);
    }

    public void insert(Connection conn, Object oid, Object value)
        throws SQLException
    {
        if (value != null && !isReadOnly())
            OracleBlobMapping.writeLOB(this, _column, conn, oid,
                value.toString());
    }
}
