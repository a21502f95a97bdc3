/*
 * Keeps the set of class names recorded in the database, one per row of a single-column table.
 * Each public operation first merges the stored names into the in-memory set through loadTypes,
 * then issues an INSERT or DELETE only when adding or removing changes that set. The table and
 * column are rebuilt on every call, with names made valid by the configured dictionary.
 * initializeSchema passes that table to the schema tool's refreshTable.
 */
package com.belridex.kodo.impl.jdbc.schema;

import com.belridex.kodo.impl.jdbc.runtime.DefaultResultObjectProvider;
import com.belridex.kodo.impl.jdbc.runtime.ResultListFactory;
import com.belridex.kodo.impl.jdbc.sql.Delete;
import com.belridex.kodo.impl.jdbc.sql.Insert;
import com.belridex.kodo.impl.jdbc.sql.Select;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

/**
 * Simple database-based implementation of {@link SchemaToolMetaData}.
 *
 */
class DBSchemaMetaData implements SchemaToolMetaData
{
    /**
     * Base table name, passed through the dictionary's getValidTableName before use.
     */
    private static final String JDO_SCHEMA_METADATA = "JDO_SCHEMA_METADATA";
    private static final String CLASSNAME_COLUMN_NAME = "CLASSNAME";

    private SchemaTool tool = null;
    /**
     * Filled by loadTypes; being a set, it collapses names read more than once.
     */
    private Collection classNames = new HashSet ();

    public DBSchemaMetaData (SchemaTool tool)
    {
        this.tool = tool;
    }

    /**
     * Load the class names currently stored in the database.
     */
    private void loadTypes ()
    {
        // If the query throws SQLException, classNames keeps whatever it held before.
        try {
            Column col = getColumn ();

            Select select = new Select (getDictionary ());
            select.select (col);
            // DISTINCT keeps repeated rows in the table from being read twice.
            select.setDistinct (true);
            classNames.addAll (ResultListFactory.createResultList
                (tool.getConfiguration (), select, tool.getConnection (),
                new DefaultResultObjectProvider (null)
                {
                    public Object getResultObject (ResultSet rs)
                        throws SQLException
                    {
                        // Each row gives the string in its single selected column.
                        return rs.getString (1);
                    }
                }));
        }
        catch (SQLException sqle) {
            // the metadata table may not exist yet; ignore
        }
    }

    public void addClass (String cls) throws SQLException
    {
        loadTypes ();
        // add returns false for a name already stored, so no duplicate row is inserted.
        if (classNames.add (cls)) {
            Insert insert = new Insert (getDictionary ());
            insert.set (getColumn (), cls);
            tool.executeSQL (new String []{insert.toString ()});
        }
    }

    public void removeClass (String cls) throws SQLException
    {
        loadTypes ();
        // A DELETE is issued only for a name found in the loaded set.
        if (classNames.remove (cls)) {
            Delete delete = new Delete (getDictionary ());
            delete.where (getColumn (), cls);
            tool.executeSQL (new String []{delete.toString ()});
        }
    }

    private boolean classExists (String cls) throws SQLException
    {
        loadTypes ();
        // Reloads from the database first, so the answer reflects rows stored elsewhere.
        return classNames.contains (cls);
    }

    public String[] list () throws SQLException
    {
        loadTypes ();
        // Sizing the array to the set lets toArray fill it directly.
        return (String[]) classNames.toArray (new String[classNames.size ()]);
    }

    private DBDictionary getDictionary ()
    {
        return tool.getConfiguration ().getDictionary ();
    }

    private Column getColumn ()
    {
        Table table = new Table (getDictionary ().getValidTableName
            (JDO_SCHEMA_METADATA));
        Column col = table.addColumn (getDictionary ().getValidColumnName
            (CLASSNAME_COLUMN_NAME));
        col.setType (11);

        return col;
    }

    public void initializeSchema (SchemaTool tool) throws SQLException
    {
        Column col = getColumn ();
        // Uses the tool passed in, not the one given to the constructor.
        tool.refreshTable (col.getTable ());
    }
}
