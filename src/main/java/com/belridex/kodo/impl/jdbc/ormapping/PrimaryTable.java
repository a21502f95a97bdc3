package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;

/**
 * A field mapping that stores its field in columns of its class's
 * primary table.
 *
 */
public interface PrimaryTable
{
    /**
     * Return the columns of the class's table that hold the field, in the
     * order {@link FieldMapping#fromResultSet} reads them.
     */
    public Column[] getColumns();
}
