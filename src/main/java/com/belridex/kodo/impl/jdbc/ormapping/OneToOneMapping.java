package com.belridex.kodo.impl.jdbc.ormapping;

import com.belridex.kodo.impl.jdbc.schema.Column;
import com.belridex.kodo.impl.jdbc.sql.Update;
import com.belridex.kodo.meta.FieldMetaData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Maps a reference to another persistent object to foreign key columns
 * in its class's table holding the related object's primary key
 * (extension <code>data-column</code>, default the field name). Values
 * are the related objects' ids.
 *
 */
public class OneToOneMapping
    extends FieldMapping
    implements PrimaryTable, Relation
{
    private ClassMapping _rel = null;
    private Column[] _cols = null;

    protected boolean accepts(FieldMetaData fmd)
    {
        return fmd.getTypeCode() == FieldMetaData.TYPE_FCO;
    }

    protected void map()
    {
        FieldMetaData fmd = getMetaData();
        _rel = getRelated(fmd.getType());
        _cols = addColumns(getClassMapping().getTable(), _rel, fmd,
            "data-column", fmd.getName());
        index(_cols[0], fmd, "column-index");
    }

    public Class getRelationType()
    {
        return getMetaData().getType();
    }

    public Column[] getColumns()
    {
        return _cols;
    }

    public Column[] getJoinColumns()
    {
        return _cols;
    }

    public Column[] getRelatedColumns()
    {
        return _rel.getPKColumns();
    }

    public Object fromResultSet(ResultSet rs, int index)
        throws SQLException
    {
        return _rel.getObjectId(rs, index);
    }

    public void set(Update stmnt, Object value, List params)
    {
        if (!isReadOnly())
            setColumns(stmnt, _cols, _rel.getPKValues(value), params);
    }
}
