package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.schema.Table;

/**
 * A field mapping that stores its field in rows of a table of its own,
 * each row pointing at its owner through ref columns.
 *
 */
public interface SecondaryTable
{
    /**
     * Return the table holding the field's rows.
     */
    public Table getSecondaryTable();

    /**
     * Return the columns of the secondary table that hold the owner's
     * primary key values, in the order of the owner's primary key columns.
     */
    public Column[] getRefColumns();
}
