package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a collection of values whose extension <code>ordered</code> is
 * true, keeping the order of its elements.
 *
 */
public class OrderedCollectionMapping
    extends CollectionMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return super.accepts(fmd) && fmd.getBooleanExtension("ordered");
    }

    protected boolean isOrdered()
    {
        return true;
    }
}
