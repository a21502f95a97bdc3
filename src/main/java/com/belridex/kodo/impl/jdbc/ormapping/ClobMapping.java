package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a String field of unlimited length (a negative
 * <code>column-length</code>) to a CLOB column (type 9).
 *
 */
public class ClobMapping
    extends ValueMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_STRING
            && fmd.getIntExtension("column-length") < 0;
    }

    protected int getColumnType()
    {
        return 9;
    }
}
