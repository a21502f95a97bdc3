package com.belridex.kodo.impl.jdbc.schema;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a table in a database.
 *
 */
public class Table
    implements Comparable
{
    private String _name = null;
    private Set _columns = new TreeSet ();

    /**
     * Constructor; supply name.
     */
    public Table (String name)
    {
        _name = name;
    }

    /**
     * Name of this table.
     */
    public String getName ()
    {
        return _name;
    }

    /**
     * Return the columns of this table.
     */
    public Column[] getColumns ()
    {
        return (Column[]) _columns.toArray (new Column[_columns.size ()]);
    }

    /**
     * Add a column from a template. If the table already contains an
     * equal column, the column is added or returned by name instead.
     *
     * @see #addColumn
     */
    public Column addColumn (Column template)
    {
        Column c = new Column (template, this);
        if (_columns.contains (c))
            return addColumn (template.getName ());

        _columns.add (c);
        return c;
    }

    /**
     * Add a column by name. If the table already has a column with this
     * name, the existing column will be returned.
     */
    public Column addColumn (String name)
    {
        Column c = new Column (name, this);
        if (_columns.contains (c)) {
            Column existing;
            for (Iterator itr = _columns.iterator (); itr.hasNext ();) {
                existing = (Column) itr.next ();
                if (existing.getName ().equals (name))
                    return existing;
            }
        }

        _columns.add (c);
        return c;
    }

    /**
     * Create or return a column by name and set its type code.
     */
    public Column addColumn (String name, int type)
    {
        Column c = addColumn (name);
        c.setType (type);
        return c;
    }

    /**
     * Remove the given column.
     *
     * @return true if there was a column to remove
     */
    public boolean removeColumn (Column col)
    {
        return _columns.remove (col);
    }

    /**
     * Copy this table, adding copies of its columns.
     */
    public Object clone ()
    {
        Table table = new Table (_name);
        for (Iterator iter = _columns.iterator (); iter.hasNext ();)
            table.addColumn ((Column) iter.next ());
        return table;
    }

    public int compareTo (Object other)
    {
        return getName ().compareTo (((Table)other).getName ());
    }
}
