/*
 * Builds the text of an SQL UPDATE statement. Each set overload has the dictionary turn its value
 * into SQL text and passes the result to setInternal. setInternal records the column's table and
 * stores the column with its text, keeping the order in which columns were set. toString writes
 * the first recorded table, then a SET list in that order, then any WHERE clause from the
 * superclass.
 */
package com.belridex.kodo.impl.jdbc.sql;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.DBDictionary;

import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Representation of an SQL UPDATE command.
 *
 */
public class Update
    extends NonSelectingSQL
{
    // column -> SQL value, kept in the order set: the order of any ? marks
    Map _updates = null;

    public Update (DBDictionary dict)
    {
        super (dict);
        _updates = new LinkedHashMap ();
    }

    public Update (Update copy)
    {
        super (copy);
        // The new map lets later sets on this copy leave the source's column list unchanged.
        _updates = new LinkedHashMap (copy._updates);
    }

    public Update set (Column col, Object value)
    {
        // Null and the QMARK marker skip conversion, and setInternal turns them into NULL and a ?
        // placeholder.
        if ((value != null) && (value != SQLStatement.QMARK))
            value = _dict.toSQL (col.getType (), value);

        return setInternal (col, value);
    }

    public Update set (Column col, boolean value)
    {
        return setInternal (col, _dict.booleanToSQL (value));
    }

    public Update set (Column col, byte value)
    {
        return setInternal (col, _dict.byteToSQL (value));
    }

    public Update set (Column col, char value)
    {
        return setInternal (col, _dict.charToSQL (value));
    }

    public Update set (Column col, double value)
    {
        return setInternal (col, _dict.doubleToSQL (value));
    }

    public Update set (Column col, float value)
    {
        return setInternal (col, _dict.floatToSQL (value));
    }

    public Update set (Column col, int value)
    {
        return setInternal (col, _dict.intToSQL (value));
    }

    public Update set (Column col, long value)
    {
        return setInternal (col, _dict.longToSQL (value));
    }

    public Update set (Column col, short value)
    {
        return setInternal (col, _dict.shortToSQL (value));
    }

    public Update set (Column[] col, Object[] value)
    {
        // Arrays pair by index, so a shorter value array throws partway through, after earlier
        // columns are already set.
        for (int i = 0; i < col.length; i++)
            set (col[i], value[i]);

        return this;
    }

    Update setInternal (Column col, Object value)
    {
        // toString names only the first entry of getTables().
        _tables.add (col.getTable ().getName ());

        if (value == null)
            value = "NULL";
        else if (value == SQLStatement.QMARK)
            value = "?";

        // Setting a column again replaces its value but keeps its first position, because
        // LinkedHashMap ordering follows the first insertion.
        _updates.put (col, value);

        return this;
    }

    public void clearSet ()
    {
        _updates.clear ();
    }

    public boolean isValid ()
    {
        // An UPDATE also needs at least one SET entry, since an empty SET list is not valid SQL.
        return super.isValid () && (_updates.size () > 0);
    }

    public void clear ()
    {
        super.clear ();
        _updates.clear ();
    }

    public String toString ()
    {
        StringBuffer sql = new StringBuffer ();
        sql.append ("UPDATE ");
        sql.append (getTables ()[0]);
        sql.append (" SET ");

        Map.Entry entry;
        Iterator itr = _updates.entrySet ().iterator ();
        Column col;
        Object value;
        while (itr.hasNext ())
        {
            entry = (Map.Entry) itr.next ();
            col = (Column) entry.getKey ();
            value = entry.getValue ();
            // For example, if the dictionary renders 1 as 1, setting A to 1 and then B to null
            // gives SET A=1, B=NULL.
            sql.append (col.getName ()).append ('=').append (value);
            if (itr.hasNext ())
                sql.append (", ");
        }

        String where = getWhere ();
        if (where != null)
            sql.append (" WHERE ").append (where);

        return sql.toString ();
    }
}
