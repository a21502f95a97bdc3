package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a map whose values are persistent objects to a secondary table
 * whose data columns hold the values' ids.
 *
 */
public class NToManyMapMapping
    extends MapMapping
    implements Relation
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_MAP
            && fmd.getKeyTypeCode() != FieldMetaData.TYPE_FCO
            && fmd.getElementTypeCode() == FieldMetaData.TYPE_FCO;
    }
}
