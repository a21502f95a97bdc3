package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.meta.FieldMetaData;

/**
 * Maps a map of values to a secondary table with one row per entry; the
 * key column is named by extension <code>key-column</code> (default the
 * field name and <code>_KEY</code>), sized by
 * <code>key-column-length</code> and indexed by
 * <code>key-column-index</code>.
 *
 */
public class MapMapping
    extends CollectionMapping
{
    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_MAP
            && fmd.getKeyTypeCode() != FieldMetaData.TYPE_FCO
            && fmd.getElementTypeCode() != FieldMetaData.TYPE_FCO;
    }

    protected void map()
    {
        super.map();
        FieldMetaData fmd = getMetaData();
        _keyCol = ValueMapping.addColumn(this, _table, fmd, "key-",
            fmd.getName() + "_KEY", getElementColumnType
            (fmd.getKeyTypeCode()));
    }
}
