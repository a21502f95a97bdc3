/*
 * Renders a SQL INSERT for the first registered table from the column-to-value map held in
 * _updates.
 */
package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

import java.util.Iterator;
import java.util.Map;

/**
 * An insert SQL statement.
 *
 */
public class Insert 
    extends Update
{
    public Insert(DBDictionary dict)
    {
        super(dict);
    }

    public Insert(Insert copy)
    {
        super(copy);
    }

    public String toString()
    {
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO ").append(getTables()[0]);

        // Capacity assumes about ten characters per entry; the buffers grow if more is needed.
        StringBuffer columnSQL = new StringBuffer(10 * _updates.size());
        StringBuffer valueSQL = new StringBuffer(10 * _updates.size());

        Map.Entry entry;
        Column col;
        Object value;
        Iterator itr = _updates.entrySet().iterator();
        // Columns and values come from the same pass over the map, so both lists line up in the
        // map's order, and each value appears exactly as its string form gives it.
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            col = (Column) entry.getKey();
            value = entry.getValue();

            columnSQL.append(col.getName());
            valueSQL.append(value);
            if (itr.hasNext()) {
                columnSQL.append(", ");
                valueSQL.append(", ");
            }
        }

        // For example, entries a→1 and b→2 on table T give "INSERT INTO T(a, b) VALUES (1, 2)".
        sql.append("(");
        sql.append(columnSQL.toString());
        sql.append(") VALUES (");
        sql.append(valueSQL.toString());
        sql.append(')');

        return sql.toString();
    }
}
