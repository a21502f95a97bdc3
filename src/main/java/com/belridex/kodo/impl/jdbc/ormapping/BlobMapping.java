package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps any field to one column holding its value serialized (type 8);
 * the mapping of the fields no other mapping takes.
 *
 */
public class BlobMapping
    extends ValueMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return true;
    }

    protected int getColumnType()
    {
        return 8;
    }
}
