package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a collection of persistent objects whose extension
 * <code>ordered</code> is true to a join table, keeping the order of its
 * elements.
 *
 */
public class OrderedManyToManyMapping
    extends ManyToManyMapping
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
