package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A SQL statement that does not produce results, such as insert,
 * update, and delete.
 *
 */
public abstract class NonSelectingSQL
    extends SQLStatement
{
    public NonSelectingSQL(DBDictionary dict)
    {
        super(dict);
    }

    public NonSelectingSQL(NonSelectingSQL copy)
    {
        super(copy);
    }

    /**
     * Execute the SQL; if the given statement is a
     * <code>PreparedStatement</code>, it is assumed the appropriate
     * bind variables are set already.
     *
     * @return the number of affected rows
     */
    public int execute(Statement stmnt)
        throws SQLException
    {
        String sql = toString();
        try {
            if (stmnt instanceof PreparedStatement)
                return ((PreparedStatement) stmnt).executeUpdate();
            else
                return stmnt.executeUpdate(sql);
        } catch (SQLException sqe) {
            throw new SQLExceptionWrapper(sqe, sql);
        }
    }

    boolean retainTableInWhere()
    {
        return false;
    }
}
