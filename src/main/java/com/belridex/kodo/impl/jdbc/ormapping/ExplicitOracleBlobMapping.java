package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * The {@link ExplicitBlobMapping} for Oracle, writing through the BLOB
 * locator as {@link OracleBlobMapping}.
 *
 */
public class ExplicitOracleBlobMapping
    extends OracleBlobMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getBooleanExtension("blob");
    }
}
