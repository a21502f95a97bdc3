/*
 * Renders a SQL DELETE statement for the first registered table, adding a WHERE clause only when
 * one is set.
 */
package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

/**
 * A delete statement.
 *
 */
public class Delete 
    extends NonSelectingSQL
{
    public Delete(DBDictionary dict)
    {
        super(dict);
    }

    public Delete(Delete copy)
    {
        super(copy);
    }

    public String toString()
    {
        StringBuffer sql = new StringBuffer();
        // Only the first table is used; any other registered tables are left out of the statement.
        sql.append("DELETE FROM ").append(getTables()[0]);
 
        String where = getWhere();
        if (where != null)
            sql.append(" WHERE ").append(where);

        return sql.toString();
    }
}
