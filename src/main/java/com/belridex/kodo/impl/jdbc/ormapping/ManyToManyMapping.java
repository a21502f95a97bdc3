package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a collection of persistent objects to a join table whose data
 * columns hold the elements' ids.
 *
 */
public class ManyToManyMapping
    extends CollectionMapping
    implements Relation
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_COLLECTION
            && fmd.getElementTypeCode() == FieldMetaData.TYPE_FCO
            && !fmd.hasExtension("inverse");
    }
}
