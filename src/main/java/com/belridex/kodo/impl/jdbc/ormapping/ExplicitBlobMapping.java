package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a field whose extension <code>blob</code> is true to a serialized
 * column, whatever its type.
 *
 */
public class ExplicitBlobMapping
    extends BlobMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getBooleanExtension("blob");
    }
}
